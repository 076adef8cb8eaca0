/*
 * Builds a request that saves one driver's payment details, tagged with a unit id, through the
 * "SavePaymentDataForDriver" operation, and reads back the id the server assigns. The caller sets
 * the unit id and the payment data item before toJson runs, because toJson reads every field from
 * that item. parseResponseFromJson then writes the returned id into that same item, so any holder
 * of the item's reference sees the new id.
 */
package android.taxi.service.webservice.request;

import android.taxi.payment.IPayDriverPaymentData.IPayDriverPaymentDataItem;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDriverPaymentData extends TaxiMessageResponse implements TaxiMessage {
    /**
     * Its getters feed the request body, and its id is overwritten from the response, so it must
     * be set before toJson or parseResponseFromJson is called.
     */
    private IPayDriverPaymentDataItem driverPaymentDataItem;
    private String UnitId;

    public void setUnitId(String unitId) {
        UnitId = unitId;
    }

    public void setDriverPaymentDataItem(IPayDriverPaymentDataItem driverPaymentDataItem) {
        this.driverPaymentDataItem = driverPaymentDataItem;
    }

    public IPayDriverPaymentDataItem getDriverPaymentDataItem() {
        return driverPaymentDataItem;
    }

    @Override
    public String getType(boolean toList) {
        return "SavePaymentDataForDriver";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject paymentDataItemObject = new JSONObject();
        // The fields are nested under "driverPaymentData", e.g.
        // {"driverPaymentData":{"IdUnit":...,"BankAccount":...,"CardNumber":...}}.
        paymentDataItemObject.put("IdUnit", UnitId);
        paymentDataItemObject.put("BankAccount", driverPaymentDataItem.getIPayBankAccountNumber());
        paymentDataItemObject.put("CardNumber", driverPaymentDataItem.getIPayCardNumber());
        // The payment type goes out as the result of its getValue() call, not as the type object
        // itself.
        paymentDataItemObject.put("DefaultPaymentType", driverPaymentDataItem.getIPayPaymentType().getValue());
        paymentDataItemObject.put("FullName", driverPaymentDataItem.getFullName());
        paymentDataItemObject.put("Address", driverPaymentDataItem.getAddress());
        paymentDataItemObject.put("City", driverPaymentDataItem.getCity());

        JSONObject topLevelObject = new JSONObject();
        topLevelObject.put("driverPaymentData", paymentDataItemObject);
        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            // A missing or non-numeric "d" gives an id of 0.
            driverPaymentDataItem.setIdDriverPaymentData(json.optInt("d", 0));
        }
        return this;
    }
}

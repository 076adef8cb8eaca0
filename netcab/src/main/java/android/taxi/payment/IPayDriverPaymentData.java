/*
 * Keeps payment details per car number as one JSON map in a private SharedPreferences file. The
 * get, save and delete methods each read and parse the whole stored map, starting from an empty
 * map when nothing is stored. Save and delete write the complete map back, so nothing is cached
 * between calls. Gson serializes each item from its field names.
 */
package android.taxi.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class IPayDriverPaymentData
{
    private Context context;
    private SharedPreferences preferences;
    private Gson gson = new Gson();
    /**
     * An anonymous TypeToken subclass keeps the HashMap<String, IPayDriverPaymentDataItem> type
     * arguments that erasure would drop, so Gson builds item objects rather than generic maps.
     */
    private Type type = new TypeToken<HashMap<String, IPayDriverPaymentDataItem>>()
    {
    }.getType();

    public IPayDriverPaymentData(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences("IPayDriverPaymentData", Context.MODE_PRIVATE);
    }

    public IPayDriverPaymentDataItem getDriversIPayPaymentData(String carNumber)
    {
        String dataToString = preferences.getString("IPayDriverPaymentDataItems", "");
        HashMap<String, IPayDriverPaymentDataItem> driversPaymentData;
        if (!dataToString.equals(""))
        {
            driversPaymentData = gson.fromJson(dataToString, type);
        }
        else
        {
            driversPaymentData = new HashMap<>();
        }
        // Returns null when nothing is stored or when the car number has no entry.
        return driversPaymentData.get(carNumber);
    }

    public void saveDriversIPayPaymentData(String carNumber, IPayDriverPaymentDataItem driverPaymentData)
    {
        String dataToString = preferences.getString("IPayDriverPaymentDataItems", "");
        HashMap<String, IPayDriverPaymentDataItem> driversPaymentData;
        if (!dataToString.equals(""))
        {
            driversPaymentData = gson.fromJson(dataToString, type);
        }
        else
        {
            driversPaymentData = new HashMap<>();
        }
        // An existing entry for the same car number is replaced; for example, saving twice for
        // "AB123" leaves one entry holding the second item.
        driversPaymentData.put(carNumber, driverPaymentData);
        String newDataToString = gson.toJson(driversPaymentData, type);
        preferences.edit().putString("IPayDriverPaymentDataItems", newDataToString).apply();
    }

    public void deleteDriverIPayPaymentData(String carNumber)
    {
        String dataToString = preferences.getString("IPayDriverPaymentDataItems", "");
        HashMap<String, IPayDriverPaymentDataItem> driversPaymentData;
        if (!dataToString.equals(""))
        {
            driversPaymentData = gson.fromJson(dataToString, type);
        }
        else
        {
            driversPaymentData = new HashMap<>();
        }
        if (driversPaymentData.size() > 0)
        {
            driversPaymentData.remove(carNumber);
        }
        // The map is written back even when no entry was removed. With no stored data, this stores
        // an empty JSON object "{}".
        String newDataToString = gson.toJson(driversPaymentData, type);
        preferences.edit().putString("IPayDriverPaymentDataItems", newDataToString).apply();
    }

    public static class IPayDriverPaymentDataItem
    {
        /**
         * Gson stores this enum by constant name ("BankAccount", "PaymentCard"), not by its
         * number; getValue supplies 0 or 1 where the numeric form is wanted.
         */
        public enum IPayDriverPaymentType
        {
            BankAccount(0),
            PaymentCard(1);

            private final int iPayDriverPaymentType;

            IPayDriverPaymentType(int iPayDriverPaymentType)
            {
                this.iPayDriverPaymentType = iPayDriverPaymentType;
            }

            public int getValue()
            {
                return iPayDriverPaymentType;
            }
        }

        /**
         * Field names are the JSON keys Gson writes and reads, so renaming a field leaves that
         * value unset when previously stored data is loaded.
         */
        private int IdDriverPaymentData;

        private IPayDriverPaymentType IPayPaymentType;

        private String IPayBankAccountNumber;

        private String IPayCardNumber;

        private String fullName;

        private String address;

        private String city;

        public int getIdDriverPaymentData()
        {
            return IdDriverPaymentData;
        }

        public void setIdDriverPaymentData(int idDriverPaymentData)
        {
            IdDriverPaymentData = idDriverPaymentData;
        }

        public IPayDriverPaymentType getIPayPaymentType()
        {
            return IPayPaymentType;
        }

        public void setIPayPaymentType(IPayDriverPaymentType IPayPaymentType)
        {
            this.IPayPaymentType = IPayPaymentType;
        }

        public String getIPayBankAccountNumber()
        {
            return IPayBankAccountNumber;
        }

        public void setIPayBankAccountNumber(String IPayBankAccountNumber)
        {
            this.IPayBankAccountNumber = IPayBankAccountNumber;
        }

        public String getIPayCardNumber()
        {
            return IPayCardNumber;
        }

        public void setIPayCardNumber(String IPayCardNumber)
        {
            this.IPayCardNumber = IPayCardNumber;
        }

        public String getFullName()
        {
            return fullName;
        }

        public void setFullName(String fullName)
        {
            this.fullName = fullName;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public String getCity()
        {
            return city;
        }

        public void setCity(String city)
        {
            this.city = city;
        }
    }
}

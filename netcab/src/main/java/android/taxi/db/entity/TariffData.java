/*
 * Room stores each tariff as a row in the "tariff" table, and Gson fills the same fields from JSON
 * keys set by @SerializedName. Each row holds a start fee, a price per kilometre, an hourly
 * waiting price and a default flag.
 */
package android.taxi.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "tariff")
public class TariffData {

    /**
     * The JSON key, field name and column name all differ, so renaming any one of them leaves the
     * other two mappings unchanged.
     */
    @SerializedName("IdTariff")
    @PrimaryKey
    @ColumnInfo(name = "id_tariff")
    private int idTariff;

    @SerializedName("Title")
    @ColumnInfo(name = "tariff_name")
    private String tariffName;

    @SerializedName("StartFee")
    @ColumnInfo(name = "start_fee")
    private double startFee;

    @SerializedName("PriceKm")
    @ColumnInfo(name = "price_km")
    private double priceKm;

    @SerializedName("WaitTimeHour")
    @ColumnInfo(name = "price_for_wait_time_per_hour")
    private double waitTimeHour;

    /**
     * If the JSON omits "IsDefault", the field keeps its Java default of false.
     */
    @SerializedName("IsDefault")
    @ColumnInfo(name = "is_default")
    private boolean isDefault;

    /**
     * Room can build rows through this constructor because each parameter name matches a field
     * name. Gson does not call it and sets the fields directly.
     */
    public TariffData(int idTariff, String tariffName, double startFee, double priceKm, double waitTimeHour, boolean isDefault) {
        this.idTariff = idTariff;
        this.tariffName = tariffName;
        this.startFee = startFee;
        this.priceKm = priceKm;
        this.waitTimeHour = waitTimeHour;
        this.isDefault = isDefault;
    }

    public int getIdTariff() {
        return idTariff;
    }

    public void setIdTariff(int idTariff) {
        this.idTariff = idTariff;
    }

    public double getStartFee() {
        return startFee;
    }

    public void setStartFee(double startFee) {
        this.startFee = startFee;
    }

    public double getPriceKm() {
        return priceKm;
    }

    public void setPriceKm(double priceKm) {
        this.priceKm = priceKm;
    }

    public double getWaitTimeHour() {
        return waitTimeHour;
    }

    public void setWaitTimeHour(double waitTimeHour) {
        this.waitTimeHour = waitTimeHour;
    }

    /**
     * Gson reads and writes the fields directly, so the mismatched accessor names getIsDefault and
     * setDefault do not affect the JSON key "IsDefault".
     */
    public boolean getIsDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getTariffName() {
        return tariffName;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }
}

/*
 * Plain holder of one tariff's id and price values; the fields are public so they can be filled
 * directly, and each getter only returns its field unchanged.
 */
package android.taxi.model;

/**
 * A tariff sent by the server for the current ride (DestinationTariffResponse).
 */
public class Tariff {
    public int id_tariff;
    public double price_km;
    public double start_fee;
    public double wait_time_hour;
    public double flat_price;

    public int getIdTariff() {
        return id_tariff;
    }

    public double getStartFee() {
        return start_fee;
    }

    public double getPriceKm() {
        return price_km;
    }

    public double getWaitTimeHour() {
        return wait_time_hour;
    }

    public double getFlatPrice() {
        return flat_price;
    }
}

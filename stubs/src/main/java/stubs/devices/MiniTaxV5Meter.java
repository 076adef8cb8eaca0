/*
 * Stand-in for a MiniTax V5 taximeter and its English variants: text frames
 * "<letter>;<fields separated by ;>" ended by a carriage return (CR LF for English++), sent to the
 * phone as the meter's state changes, and the test frame "T" every 5 s, which the phone only logs:
 * the phone drops a meter silent for 12 s. It reads nothing the phone sends.
 */
package stubs.devices;

import java.io.IOException;

public class MiniTaxV5Meter extends SerialDevice {

    public enum Variant {
        /** hired Z, paying P, free S */
        V5("Z", "P", "S", "\r"),
        /** hired O, paying S, free F */
        ENGLISH("O", "S", "F", "\r"),
        ENGLISH_PLUS_PLUS("O", "S", "F", "\r\n");

        final String hired;
        final String paying;
        final String free;
        final String end;

        Variant(String hired, String paying, String free, String end) {
            this.hired = hired;
            this.paying = paying;
            this.free = free;
            this.end = end;
        }
    }

    private final Variant variant;

    public MiniTaxV5Meter(String mac, String name, Variant variant) throws IOException {
        super(mac, name);
        this.variant = variant;
        keepSending("MiniTax V5", () -> "T" + variant.end);
    }

    /** The driver starts the meter on a tariff. */
    public void hire(int tariff, String startFee) throws IOException {
        frame(variant.hired + ";" + tariff + ";" + startFee);
    }

    /** The meter shows the fare to pay. */
    public void pay(int tariff, String fare) throws IOException {
        frame(variant.paying + ";" + tariff + ";" + fare);
    }

    public void free() throws IOException {
        frame(variant.free + ";0");
    }

    /** The bill of the finished trip. */
    public void bill(int tariff, int billNo, String km, String pricePerKm, String extras, String fare, String tip, String total) throws IOException {
        frame("R;" + tariff + ";" + billNo + ";" + km + ";" + pricePerKm + ";" + extras + ";" + fare + ";" + tip + ";" + total);
    }

    /** The shift totals. */
    public void totals(String fare, String km, String hiredKm, int rides) throws IOException {
        frame("U;" + fare + ";" + km + ";" + hiredKm + ";" + rides);
    }

    private void frame(String text) throws IOException {
        send(text + variant.end);
    }
}

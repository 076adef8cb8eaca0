/*
 * Stand-in for an iTaksi iPrint taximeter with its printer. Its frames are STX (2), a command byte,
 * a two-byte length, the data as ASCII digits, a check byte and ETX (3): 119 status ('0' for hire,
 * '1' pause, '2' hired), 118 the trip, 121 the daily statistics. The phone's request and print
 * commands are empty in its code, so requests can't be told apart: this meter sends its status
 * unasked every 300 ms and the trip and statistics when a test or a person gives them, and keeps
 * the text the phone prints on it.
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ITaksiIPrintMeter extends SerialDevice {

    private static final int STATUS = 119;
    private static final int TRIP = 118;
    private static final int DAILY_STATISTICS = 121;

    private volatile char status = '0';
    private volatile boolean on = true;

    public ITaksiIPrintMeter(String mac, String name) throws IOException {
        super(mac, name);
        Thread sender = new Thread(() -> {
            while (on) {
                try {
                    frame(STATUS, String.valueOf(status));
                    Thread.sleep(300);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "iTaksi iPrint");
        sender.setDaemon(true);
        sender.start();
    }

    /** '0' for hire, '1' pause, '2' hired */
    public void setStatus(char status) {
        this.status = status;
    }

    /** The meter stops answering. */
    public void off() {
        on = false;
    }

    /**
     * The finished trip; amounts in cents, the total with the extras, date "ddMMyyyy", times
     * "HHmmss".
     */
    public void trip(long totalCents, long extrasCents, long distance, int number, String date, String start, String end) throws IOException {
        frame(TRIP, digits(0, 8) + digits(extrasCents, 8) + digits(totalCents, 8) + digits(distance, 8) + digits(number, 8)
                + "0" + "0" + date + start + end + digits(0, 8));
    }

    /** The shift's totals; amounts in cents, distances in 100 m. */
    public void dailyStatistics(long fareCents, long extrasCents, long totalDistance, long hiredDistance, int trips) throws IOException {
        frame(DAILY_STATISTICS, "0" + digits(fareCents, 10) + digits(extrasCents, 10) + digits(totalDistance, 10)
                + digits(hiredDistance, 10) + digits(trips, 10));
    }

    /**
     * The text the phone printed.
     */
    public String printed() {
        return receivedText();
    }

    private static String digits(long value, int width) {
        return String.format("%0" + width + "d", value);
    }

    private synchronized void frame(int command, String data) throws IOException {
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(command);
        frame.write(d.length >> 8);
        frame.write(d.length & 0xFF);
        frame.write(d, 0, d.length);
        int check = 0;
        for (byte b : d) {
            check ^= b;
        }
        frame.write(check);
        frame.write(3);
        send(frame.toByteArray());
    }
}

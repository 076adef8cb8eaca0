/*
 * Stand-in for a TYP BT04 / HC-05 taximeter: it pushes frames "$T<state><field>" CR "<field>" CR
 * ... "#" CR, each field "<number>:<value>" (the end of a ride ends with its end time alone), state
 * S hired, F free, E end of ride (the trip), R meter report (the shift). The first field follows
 * the state letter directly, as the phone's parser reads it. It sends the frame of its state, S or
 * F, every 5 s unasked, which the phone takes as no change, a hired frame after the end of a ride
 * too: the phone drops a meter silent for 12 s. It reads nothing the phone sends.
 */
package stubs.devices;

import java.io.IOException;

public class TypBT04Meter extends SerialDevice {

    private volatile char state = 'F';

    public TypBT04Meter(String mac, String name) throws IOException {
        super(mac, name);
        keepSending("TYP BT04", () -> "$T" + state + "#\r");
    }

    public void hire() throws IOException {
        frame(state = 'S');
    }

    public void free() throws IOException {
        frame(state = 'F');
    }

    /**
     * The end of a ride; start and end are "hhmmssddMMyy".
     */
    public void endOfRide(String start, int number, String km, String discount, String fare, String end) throws IOException {
        frame('E', "1:" + start, "2:" + number, "3:" + km, "4:" + discount, "5:" + fare, end);
    }

    /** The meter report of the shift. */
    public void meterReport(String dailyKm, String totalKm, String hiredKm, int trips, String earnings) throws IOException {
        frame('R', "1:" + dailyKm, "5:" + totalKm, "6:" + hiredKm, "7:" + trips, "9:" + earnings);
    }

    private void frame(char state, String... fields) throws IOException {
        StringBuilder frame = new StringBuilder("$T").append(state);
        for (String field : fields) {
            frame.append(field).append('\r');
        }
        send(frame.append("#\r").toString());
    }
}

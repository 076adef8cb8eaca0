/*
 * Stand-in for an InterElektronik taximeter: one ';'-separated text message per write, S free,
 * Z hired, "P;<tariff>;<fare>" the fare to pay, "R;<fare>" a meter report. It sends the message of
 * its state, S or Z, every 5 s unasked, which the phone takes as no change, and while paying a bare
 * line end, which the phone skips, as a repeated P would report the trip again: the phone drops a
 * meter silent for 12 s. It reads nothing the phone sends.
 */
package stubs.devices;

import java.io.IOException;

public class InterElektronikMeter extends SerialDevice {

    private volatile String state = "S\r\n";

    public InterElektronikMeter(String mac, String name) throws IOException {
        super(mac, name);
        keepSending("InterElektronik", () -> state);
    }

    public void free() throws IOException {
        send(state = "S\r\n");
    }

    public void hire() throws IOException {
        send(state = "Z\r\n");
    }

    public void pay(int tariff, String fare) throws IOException {
        state = "\r\n";
        send("P;" + tariff + ";" + fare + "\r\n");
    }
}

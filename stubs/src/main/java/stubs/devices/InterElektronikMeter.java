/*
 * Stand-in for an InterElektronik taximeter: one ';'-separated text message per write, S free,
 * Z hired, "P;<tariff>;<fare>" the fare to pay, "R;<fare>" a meter report. It reads nothing the
 * phone sends.
 */
package stubs.devices;

import java.io.IOException;

public class InterElektronikMeter extends SerialDevice {

    public InterElektronikMeter(String mac, String name) throws IOException {
        super(mac, name);
    }

    public void free() throws IOException {
        send("S\r\n");
    }

    public void hire() throws IOException {
        send("Z\r\n");
    }

    public void pay(int tariff, String fare) throws IOException {
        send("P;" + tariff + ";" + fare + "\r\n");
    }
}

/*
 * Stand-in for the NETCAB taximeter box: the phone polls it with "AT&1000" and it answers with a
 * 13-character status frame "AT<3-digit status>&<meter><standby><contact><engine><battery>
 * <bt standby><spare>" and a space, where meter '0' is hired and '1' for hire. The phone
 * acknowledges each frame with "OK". A silent box answers nothing.
 */
package stubs.devices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class NetCabBox extends SerialDevice {

    private volatile boolean hired;
    private volatile boolean silent;

    public NetCabBox(String mac, String name) throws IOException {
        super(mac, name);
    }

    public void setHired(boolean hired) {
        this.hired = hired;
    }

    /** The box stops answering. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected void onReceived(byte[] bytes) {
        if (silent || !new String(bytes, StandardCharsets.ISO_8859_1).contains("AT&1000")) {
            return;
        }
        try {
            send("AT100&" + (hired ? '0' : '1') + "111110 ");
        } catch (IOException e) {
            // the phone has closed the link
        }
    }
}

/*
 * Stand-in for the NetCab dispatch server, which can't be reached from here. A TCP server on
 * 127.0.0.1 that speaks the driver app's frames, "$<code><payload>*", with one app at a time:
 *   "$Z<device>||<password>||<distance>||<vehicle>*" (login)  -> "$Z<unit>*"; the unit is the
 *       chosen vehicle, else the unit this device got before, else the next free one from 101;
 *       the web-service stand-in in the same JVM reads the unit a device last logged in with
 *   "$ZI<device>*" (session recovery) -> "$ZI<unit>*" while the device is logged in, else "$X*"
 *   "$X<device>||<distance>*" (logout) -> "$X*"
 *   "$J{msg:"LoggedInVehicleDataRequest", imei:"<device>"}*" -> "$J{"msg":"LoginResponseVehicleData",
 *       "vehicleData":{"IdVehicle":<unit>,"IdDriver":<unit>,"VehicleNumber":"<unit>"}}*", the unit
 *       being the vehicle logged in with; without a session no vehicleData
 *   "$J{msg:"RequestFiscalUnlockPassword", imei:"<device>"}*" -> "$J{"msg":"FiscalUnlockPasswordResponse",
 *       "password":"<password>"}*", a new four-digit password each time, printed for the person
 *       running the server to tell the driver (a test reads it with fiscalUnlockPassword)
 *   "$J{msg:"ExecuteMonriTransactionRequest", ..., IdTarget:"<job>"}*" (card payment) ->
 *       "$J{"msg":"ExecuteMonriTransactionResponse","IdTarget":<job>,"TransactionStatus":8}*",
 *       declined: the card gateway is a billing service; only a test marks a ride paid
 *       (setMonriPaid), and then the status is 0, successful
 * Every other frame is only recorded; a ride's frames ("$YA<job>||<minutes>*" accept,
 * "$YR<job>*" refuse, "$TR...*" trip report, "$SR...*" shift report) are answered by whoever runs
 * the server: a job offer ("$Y...*", offerJob), a job list ("$J{JobList}*", jobList), a
 * cancellation ("$V<job>*", cancelJob) and the acknowledgement of the reports ("$TR*", "$SR*",
 * acknowledgeReports) go out when a person types them or a test calls these. Whatever a person types on standard input (one frame a
 * line) or a test passes to send() goes to the app as it is; a test reads what the app sent
 * with awaitReceived() and cuts the line with dropConnection().
 *
 * Run: java -cp <stubs classes> stubs.dispatch.DispatchServer [port]   (default 7005)
 */
package stubs.dispatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DispatchServer {

    public static final int DEFAULT_PORT = 7005;

    private static DispatchServer sStarted;

    private final ServerSocket mServerSocket;
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
    private final List<String> mPending = new ArrayList<>();
    /** device id -> unit id of the devices logged in */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** device id -> unit id given to it once */
    private final Map<String, String> mUnits = new ConcurrentHashMap<>();
    /** device id -> unit id it last logged in with, at any dispatch stand-in of this JVM */
    private static final Map<String, String> sLastUnits = new ConcurrentHashMap<>();
    private int mNextUnit = 101;
    /** ids of the rides a test marked paid through the card gateway */
    private final java.util.Set<String> mMonriPaid = ConcurrentHashMap.newKeySet();
    /** device id -> the fiscal unlock password it was last given */
    private final Map<String, String> mFiscalUnlockPasswords = new ConcurrentHashMap<>();
    private final java.util.Random mRandom = new java.util.Random();
    private Socket mClient;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public DispatchServer(int port) throws IOException {
        mServerSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "dispatch-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Starts one server on 127.0.0.1:${dispatch.port} (default 7005). It leaves standard input
     * alone: in a Maven test run that is Surefire's command channel (main reads it instead).
     */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new DispatchServer(Integer.getInteger("dispatch.port", DEFAULT_PORT));
        System.out.println("Dispatch stand-in at 127.0.0.1:" + sStarted.getPort());
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Dispatch stand-in at 127.0.0.1:" + server.getPort() + "; type frames to send them");
        server.sendStandardInput();
        while (true) System.out.println("<- " + server.mReceived.take());
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * The unit the device last logged in with here, or null: the backend's record the web
     * services read (the web-service stand-in in the same JVM).
     */
    public static String lastUnit(String device) {
        return device == null ? null : sLastUnits.get(device);
    }

    private void sendStandardInput() {
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) send(line.trim());
                }
            } catch (IOException e) {
                System.out.println("standard input: " + e.getMessage());
            }
        }, "dispatch-stdin");
        input.setDaemon(true);
        input.start();
    }

    /**
     * Sends a frame to the app; while no app is connected it waits for the next one.
     */
    public synchronized void send(String frame) {
        if (mClient == null || !write(mClient, frame)) mPending.add(frame);
    }

    /**
     * Offers a job: "$Y<address>||...||<idTarget>||...*", the fields of the app's job text
     * (position 45.815, 15.982; destination, cash payment, pickup within 5 minutes).
     */
    public void offerJob(int idTarget, String address, String destination) {
        send("$Y" + address + "||-||-||45.815||15.982||" + destination + "||-||5||-||-||1||false||5||-||cash||-||-||-||"
                + idTarget + "||-*");
    }

    /**
     * Sends the driver's job list, JSON objects of the app's job fields, "" for none.
     */
    public void jobList(String jobsJson) {
        send("$J{\"msg\":\"JobList\",\"jobs\":[" + jobsJson + "]}*");
    }

    public void cancelJob(int idTarget) {
        send("$V" + idTarget + "*");
    }

    /**
     * Confirms the trip report and the shift report the app sent.
     */
    public void acknowledgeReports() {
        send("$TR*");
        send("$SR*");
    }

    /** For tests only: the card gateway takes the payment of this ride. */
    public void setMonriPaid(int idTarget) {
        mMonriPaid.add(String.valueOf(idTarget));
    }

    /** The fiscal unlock password the device was last given, or null. */
    public String fiscalUnlockPassword(String device) {
        return mFiscalUnlockPasswords.get(device);
    }

    /**
     * The next frame from the app that starts with prefix, or null after timeoutMillis. Frames
     * before it are passed over.
     */
    public String awaitReceived(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            String frame = mReceived.poll(left, TimeUnit.MILLISECONDS);
            if (frame != null && frame.startsWith(prefix)) return frame;
        }
        return null;
    }

    /**
     * Closes the connection of the app, as a lost line would.
     */
    public synchronized void dropConnection() throws IOException {
        if (mClient != null) mClient.close();
        mClient = null;
    }

    public void stop() throws IOException {
        dropConnection();
        mServerSocket.close();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket client = mServerSocket.accept();
                synchronized (this) {
                    if (mClient != null) mClient.close();
                    mClient = client;
                    List<String> pending = new ArrayList<>(mPending);
                    mPending.clear();
                    for (String frame : pending) send(frame);
                }
                Thread reader = new Thread(() -> read(client), "dispatch-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) System.out.println("accept: " + e.getMessage());
            }
        }
    }

    private void read(Socket client) {
        try {
            Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder frame = new StringBuilder();
            for (int c; (c = in.read()) >= 0; ) {
                frame.append((char) c);
                if (c == '*') {
                    handle(client, frame.toString().trim());
                    frame.setLength(0);
                }
            }
        } catch (IOException e) {
            // the app went away or the line was dropped
        }
    }

    private synchronized void handle(Socket client, String frame) {
        mReceived.add(frame);
        if (frame.startsWith("$ZI")) {
            String unit = mSessions.get(device(frame, 3));
            write(client, unit != null ? "$ZI" + unit + "*" : "$X*");
        } else if (frame.startsWith("$Z")) {
            String[] f = fields(frame, 2);
            String device = f[0];
            String unit = f.length > 3 && !f[3].equals("-") ? f[3] : mUnits.get(device);
            if (unit == null) unit = String.valueOf(mNextUnit++);
            mUnits.put(device, unit);
            sLastUnits.put(device, unit);
            mSessions.put(device, unit);
            write(client, "$Z" + unit + "*");
        } else if (frame.startsWith("$X")) {
            mSessions.remove(device(frame, 2));
            write(client, "$X*");
        } else if (frame.startsWith("$J{msg:\"LoggedInVehicleDataRequest\"")) {
            String device = frame.replaceAll(".*imei:\"([^\"]*)\".*", "$1");
            String unit = mSessions.get(device);
            write(client, "$J{\"msg\":\"LoginResponseVehicleData\"" + (unit == null ? "" : ",\"vehicleData\":{\"IdVehicle\":"
                    + unit + ",\"IdDriver\":" + unit + ",\"VehicleNumber\":\"" + unit + "\"}") + "}*");
        } else if (frame.startsWith("$J{msg:\"RequestFiscalUnlockPassword\"")) {
            String device = frame.replaceAll(".*imei:\"([^\"]*)\".*", "$1");
            String password = String.format("%04d", mRandom.nextInt(10000));
            mFiscalUnlockPasswords.put(device, password);
            System.out.println("Fiscal unlock password for " + device + ": " + password);
            write(client, "$J{\"msg\":\"FiscalUnlockPasswordResponse\",\"password\":\"" + password + "\"}*");
        } else if (frame.startsWith("$J{msg:\"ExecuteMonriTransactionRequest\"")) {
            String target = frame.replaceAll(".*IdTarget:\"([0-9]*)\".*", "$1");
            write(client, "$J{\"msg\":\"ExecuteMonriTransactionResponse\",\"IdTarget\":" + target
                    + ",\"TransactionStatus\":" + (mMonriPaid.contains(target) ? 0 : 8) + "}*");
        }
    }

    private static String[] fields(String frame, int codeLength) {
        return frame.substring(codeLength, frame.length() - 1).split("\\|\\|");
    }

    private static String device(String frame, int codeLength) {
        return fields(frame, codeLength)[0];
    }

    private static boolean write(Socket client, String frame) {
        try {
            OutputStream out = client.getOutputStream();
            out.write(frame.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Keeps ride ($TR) and shift ($SR) report messages in the local database until the server confirms
 * them, and resends the unconfirmed ones on a timer. push stores a report as unconfirmed, and pop
 * records a confirmation for one. A Handler runnable periodically reads the unconfirmed reports
 * and sends them, joined together, through the callback. initializeAndRun must be called first,
 * because push, pop and the runnable all use the static context and callback it sets.
 */
package android.taxi.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.taxi.database.DataManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DreamCatcher {

    public interface DreamCatcherCallback {
        void sendMessageToServer(String serverMsg, boolean ackMessage);
    }

    /**
     * Holds one parsed report. dateTime is the moment of parsing, not anything taken from the
     * message text.
     */
    public static class Message {
        private final String command; // $TR or $SR
        private final String message; // full message text
        private final String dateTime; // date and time the message was parsed
        /**
         * parseMessage always passes 0, which equals MESSAGE_UNCONFIRMED.
         */
        private final int receivedAck;

        public Message(String aCommand, String aMessage, String dTime, int ack) {
            command = aCommand;
            message = aMessage;
            dateTime = dTime;
            receivedAck = ack;
        }

        public String command() {
            return this.command;
        }

        public String message() {
            return this.message;
        }

        public String time() {
            return this.dateTime;
        }

        public int ack() {
            return this.receivedAck;
        }
    }

    public static final String TAG = "DreamCatcher";
    public static final int MESSAGE_CONFIRMED = 1;
    public static final int MESSAGE_UNCONFIRMED = 0;
    private static final String MESSAGE_SHIFT_REPORT = "$SR";
    private static final String MESSAGE_RIDE_REPORT = "$TR";
    /**
     * The value is in milliseconds, so the resend cycle runs every 15 seconds.
     */
    private static final long UPDATE_CYCLE = 15000;

    /**
     * hh is the 12-hour hour with no AM/PM marker, and .000 is written literally. For example,
     * 14:05:09 formats as 02:05:09.000.
     */
    public static final String DATE_TIME_FORMAT = "dd-MM-yyyy hh:mm:ss.000";
    private static Handler dreamCatcherHandler = new Handler();
    static final Runnable dreamCatcherRunnable = new Runnable() {
        @Override
        public void run() {
            // populate sending message string from unconfirmed messages
            ArrayList<Message> unconfirmedMessages = null;

            DataManager dbAPI;
            // If the first DataManager throws IllegalStateException, the query is tried once more.
            // If that also fails, unconfirmedMessages stays null and nothing is sent this cycle.
            try {
                dbAPI = new DataManager(context);
                unconfirmedMessages = dbAPI.selectUnconfirmedMessages();
            } catch (IllegalStateException ex) {
                try {
                    dbAPI = new DataManager(context);
                    unconfirmedMessages = dbAPI.selectUnconfirmedMessages();
                } catch (Exception ex1) {
                }
            }

            String serverMsg = "";
            if (unconfirmedMessages != null) {
                for (Message item : unconfirmedMessages) {
                    // Each message is prepended, so the sent string lists them in reverse of the
                    // returned order. For example, A, B, C become CBA.
                    serverMsg = item.message() + serverMsg;
                }
            }
            if (unconfirmedMessages != null)
                Log.d(TAG, "Attempting to send delayed messages " + unconfirmedMessages.size());

            // Nothing is sent when no message is unconfirmed, yet the runnable still reposts
            // itself at the end of each run, which keeps the cycle going.
            if (serverMsg.length() > 0)
                callback.sendMessageToServer(serverMsg, true);
            dreamCatcherHandler.postDelayed(dreamCatcherRunnable, UPDATE_CYCLE);
        }
    };
    public static DreamCatcherCallback callback;
    private static Context context;

    public static void initializeAndRun(Service service) {
        try {
            // The cast enforces the callback contract. A service that does not implement the
            // interface fails here with a readable message.
            callback = (DreamCatcherCallback) service;
        } catch (ClassCastException e) {
            throw new ClassCastException(service.toString() + " must implement DreamCatcherCallback");
        }
        context = service.getApplicationContext();
        dreamCatcherHandler.postDelayed(dreamCatcherRunnable, UPDATE_CYCLE);
    }

    /**
     * Text counts as a report only if it contains a command tag and a '*'. $TR is checked first,
     * so text holding both tags is classed as a ride report; anything else yields null.
     */
    private static Message parseMessage(String message) {
        if (message.contains(MESSAGE_RIDE_REPORT) && message.contains("*")) {
            return new Message(MESSAGE_RIDE_REPORT, message, new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date()), 0);
        } else if (message.contains(MESSAGE_SHIFT_REPORT) && message.contains("*")) {
            return new Message(MESSAGE_SHIFT_REPORT, message, new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date()), 0);
        } else {
            return null;
        }
    }

    public static void push(String message) {
        Message m = parseMessage(message);
        if (m != null) {
            Log.d(TAG, "PUSH " + m.command());
        } else {
            return;
        }
        DataManager dbAPI;
        try {
            dbAPI = new DataManager(context);
            ContentValues values = new ContentValues();
            values.put("command", m.command());
            values.put("body", m.message());
            // The timestamp is formatted again here, separately from m.time(), so the two can
            // differ slightly.
            values.put("datetime", new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date()));
            values.put("messageconfirmed", 0);
            // Failures are only logged. In that case the report never enters the database and so
            // is never resent.
            dbAPI.insertOrIgnore(values, 1);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Returns false for text that is not a report, or when the database call throws. Otherwise it
     * returns the result of insertOrIgnoreMessageConfirmation.
     */
    public static boolean pop(String cmdMessage, boolean ack) {
        Message m = parseMessage(cmdMessage);
        if (m != null) {
            Log.d(TAG, "POP " + m.command());
        } else {
            return false;
        }
        if (m.command().equals(MESSAGE_RIDE_REPORT) ||
                m.command().equals(MESSAGE_SHIFT_REPORT)) {
            DataManager dbAPI;
            try {
                dbAPI = new DataManager(context);
                // The confirmation is keyed by the command and by m.time(), the moment this call
                // parsed the text.
                return dbAPI.insertOrIgnoreMessageConfirmation(m.time(), m.command());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}

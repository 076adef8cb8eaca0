/*
 * Keeps one process-wide list of messages and stores it as a Gson JSON array in private
 * SharedPreferences under the key "messages". initialize must run first, because it loads the list
 * and sets the preferences handle. Until then every static accessor returns false, zero or an
 * empty list, and saveNewMessage returns false. Each save, mark or delete rewrites the whole
 * serialized list.
 */
package android.taxi.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsMessage {

    public enum SenderType {
        CallCenter,
        Driver,
        Client
    }

    private static SharedPreferences mPreferences;

    private static ArrayList<SmsMessage> Messages;

    public String Text;
    public String ReceivedAtDateTime;
    public boolean Unread;
    public SenderType Sender;

    /**
     * Messages from a driver are created already read, so getUnreadMessageCount does not count
     * them. Other senders keep Unread true from the one-argument constructor.
     */
    public SmsMessage(String text, SenderType sender) {
        this(text);
        Sender = sender;

        if( Sender == SenderType.Driver ) {
            Unread = false;
        }
     }

    public SmsMessage(String text) {
        Text = text;
        // Stamps the local creation time as year/month/day and 24-hour hour:minute. The UK locale
        // keeps the digits and format the same whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.UK);
        Calendar date = Calendar.getInstance();
        ReceivedAtDateTime = dateFormat.format(date.getTime());
        Unread = true;
        Sender = SenderType.CallCenter;
    }

    public static void initialize(Context context) {
        // Only the first call loads. Later calls, even with another Context, keep the existing
        // list.
        if( Messages == null ) {
            Messages = new ArrayList<SmsMessage>();

            mPreferences = context.getSharedPreferences(SmsMessage.class.getName(), context.MODE_PRIVATE);
            // On first run the key is absent, so JSONArray parsing throws and the catch leaves the
            // list empty.
            String allMessages = mPreferences.getString("messages", "");

            try {
                JSONArray jsonObjectArray = new JSONArray(allMessages);
                for( int i = 0 ; i < jsonObjectArray.length() ; i++ ) {
                    JSONObject jsonObject = jsonObjectArray.getJSONObject(i);
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(jsonObject.toString());

                    Gson gson = new Gson();
                    Messages.add(gson.fromJson(element, SmsMessage.class));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public boolean saveNewMessage() {
        boolean actionSucceeded = false;
        if( mPreferences != null ) {
            // Appends this instance itself. apply() writes in the background, so true means the
            // list and editor were updated, not that the disk write finished.
            Messages.add(this);
            Gson gson = new Gson();
            String serializedSettings = gson.toJson(Messages);
            mPreferences.edit().putString("messages", serializedSettings).apply();
            actionSucceeded = true;
        }
        return actionSucceeded;
    }

    public static boolean markAllMessagesAsRead() {
        boolean actionSucceeded = false;
        if( mPreferences != null ) {
            for (SmsMessage msg: Messages) {
                if( msg.Unread ){
                    msg.Unread = false;
                }
            }
            Gson gson = new Gson();
            String serializedSettings = gson.toJson(Messages);
            mPreferences.edit().putString("messages", serializedSettings).apply();
            actionSucceeded = true;
        }
        return actionSucceeded;
    }

    public static boolean deleteAllMessages() {
        boolean actionSucceeded = false;
        if( mPreferences != null ) {
            // A new list replaces the old one, so a list returned earlier by getAllMessages still
            // holds the old messages.
            Messages = new ArrayList<SmsMessage>();
            Gson gson = new Gson();
            String serializedSettings = gson.toJson(Messages);
            mPreferences.edit().putString("messages", serializedSettings).apply();
            actionSucceeded = true;
        }
        return actionSucceeded;
    }

    public static int getUnreadMessageCount() {
        int unreadCount = 0;
        if( mPreferences != null ) {
            for (SmsMessage msg: Messages) {
                if( msg.Unread ){
                    unreadCount++;
                }
            }
        }
        return unreadCount;
    }

    public static int getAllMessageCount() {
        int actionSucceeded = 0;
        if( mPreferences != null ) {
            actionSucceeded = Messages.size();
        }
        return actionSucceeded;
    }

    public static ArrayList<SmsMessage> getAllMessages() {
        ArrayList<SmsMessage> allMessages = new ArrayList<SmsMessage>();
        if( mPreferences != null ) {
            // Hands out the shared list itself, so a caller's changes alter memory and are written
            // at the next save. Before initialize, a fresh empty list comes back.
            allMessages = Messages;
        }
        return allMessages;
    }
}

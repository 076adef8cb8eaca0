/*
 * Turns a stored string setting into a MessageActionPreference and reports whether the current
 * setting matches a given value. The public constructor reads the setting right away. The
 * package-private constructor only records the key, so determinePreference must run before
 * isPreferenceSet can see anything but NotSet.
 */
package android.taxi.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MessageAction implements IMessageAction {

    private String preferenceName;
    private Context mContext = null;
    private MessageActionPreference messageActionPreference = MessageActionPreference.NotSet;

    MessageAction(Context context, String prefName) {
        mContext = context;
        preferenceName = prefName;
    }

    public MessageAction(Context context) {
        this(context, "message_action_pref");
        determinePreference();
    }

    public void determinePreference() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // A missing key yields "-1", which maps to NotSet.
        String defaultVal = "-1";

        String prefName = preferences.getString(preferenceName, defaultVal);

        if (prefName != null) {
            // A string outside "0"–"3" and "-1" matches no case and leaves the previous value in
            // place. For example, "7" read after "2" keeps BringToFront.
            switch (prefName) {
                case "0":
                    messageActionPreference = MessageActionPreference.DoNothing;
                    break;
                case "1":
                    messageActionPreference = MessageActionPreference.DisplayIfForeground;
                    break;
                case "2":
                    messageActionPreference = MessageActionPreference.BringToFront;
                    break;
                case "3":
                    messageActionPreference = MessageActionPreference.BringToFrontAndDisplay;
                    break;
                case "-1":
                    messageActionPreference = MessageActionPreference.NotSet;
                    break;
            }
        }

        Log.i(MessageAction.class.getName(),
                "determinePreference " + messageActionPreference);
    }

    public boolean isPreferenceSet(MessageActionPreference prefValues) {
        Log.i(MessageAction.class.getName(), "isPreferenceSet " + prefValues + " = " + String.valueOf(messageActionPreference.getValue() == prefValues.getValue()));
        // Compares the numeric codes from getValue() rather than the constants themselves.
        return messageActionPreference.getValue() == prefValues.getValue();
    }

}

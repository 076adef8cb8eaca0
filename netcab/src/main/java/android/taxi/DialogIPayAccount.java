/*
 * A settings entry that stores an account number as bare digits and shows it with dashes between
 * the groups. Clicking it opens a dialog whose text watcher regroups the input as it is typed. The
 * confirm button validates the digits: on success it saves them, updates the summary and closes
 * the dialog, and otherwise it sets an error on the field and leaves the dialog open. The stored
 * value, the summary and the edit box all go through the same separator positions.
 */
package android.taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogIPayAccount extends Preference {
    private static char ACCOUNT_NUMBER_SEPARATOR = '-';
    /**
     * Number of digits a valid account must have; the watcher also drops any digits beyond this
     * count.
     */
    private static int MAXIMUM_ACCOUNT_LENGTH = 18;
    /**
     * Matches any non-digit; the watcher uses it to count separators before the cursor.
     */
    private Pattern pattern = Pattern.compile("[^0-9]");
    /**
     * Digit indices that get a dash in front of them, so 18 digits are shown as groups of 3, 13
     * and 2.
     */
    private int[] separatorLocations = {3, 16};
    private EditText editText;

    public DialogIPayAccount(Context context, AttributeSet attr) { super(context, attr); }

    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The summary shows the stored digits with dashes; an empty stored value gives an empty
        // summary.
        setSummary(addSeparators(getPersistedString("")));
        return view;
    }

    @Override
    protected void onClick() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getContext().getResources().getString(R.string.dialog_ipay_account_title));

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_ipay_account, null);
        // Kept in a field so the watcher and the confirm handler work on the same view.
        editText = (EditText) dialogView.findViewById(R.id.ipay_account);
        String persisted = addSeparators(getPersistedString(""));
        editText.setText(persisted);
        editText.setSelection(persisted.length());
        editText.addTextChangedListener(new AccountTextWatcher());
        dialogBuilder.setView(dialogView);

        // The empty handlers only create the buttons. The real positive handler is attached after
        // show(), because getButton returns a view only once the dialog is shown, and replacing
        // the listener stops the default close when the check fails.
        dialogBuilder.setPositiveButton(getContext().getResources().getString(R.string.dialog_ipay_account_confirm), (dialog, whichButton) -> { /** keep for override **/ });
        dialogBuilder.setNegativeButton(getContext().getResources().getString(R.string.dialog_ipay_account_cancel), (dialog, whichButton) -> { /** keep for override **/ });
        dialogBuilder.setCancelable(false);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Dashes are removed before the check, while the saved value drops every non-digit.
            if (validateAccount(editText.getText().toString().replace("-", ""))) {
                setSummary(editText.getText().toString());
                persistString(editText.getText().toString().replaceAll("[^0-9]", ""));
                alertDialog.dismiss();
            } else {
                editText.setError(getContext().getResources().getString(R.string.dialog_ipay_account_error));
            }
        });
        super.onClick();         }

    // Checks the bank code prefix and the mod-97 control number of the account
    private boolean validateAccount(String account){
        // Any length other than 18 fails before any parsing is done.
        if (account.length() != MAXIMUM_ACCOUNT_LENGTH) return false;

        // Accepted three-digit prefixes; a prefix that parses but is not in this list fails.
        int [] validRange = new int [] {105, 115, 125, 145, 150, 155, 160, 165, 170, 180, 190, 200, 205, 220, 250, 265, 275, 285, 295, 310, 325, 330, 340, 355, 360, 370, 375, 380, 385};
        int subAccount;
        boolean validAccountRange = false;
        try {
            subAccount = Integer.parseInt(account.substring(0, 3));
            for (int validNo: validRange) {
                if (subAccount == validNo) { validAccountRange = true; break; }
            }
        } catch (Exception ex) {
            return false;
        }
        if (!validAccountRange) return false;

        long acc, k;
        try {
            // The first 16 digits are below 10^16, so 100*acc stays below 10^18 and fits in a long
            // without overflow.
            acc = Long.parseLong(account.substring(0, 16));
            k = Long.parseLong(account.substring(16, 18));
        } catch (Exception ex) {
            return false;
        }
        // The last two digits must equal 98 minus (100*acc mod 97). For example, a remainder of 40
        // requires 58, and a remainder of 0 requires 98.
        return ((98 - (100*acc) % 97) == k);
    }

    private String addSeparators(String rawAccount) {
        String formatted = "";
        for (int i = 0; i < rawAccount.length(); i++) {
            // A dash goes in before index 3 and index 16, so shorter input gets only the dashes it
            // has reached, e.g. 5 digits become 123-45.
            if (isSeparatorLoc(i)) formatted += ACCOUNT_NUMBER_SEPARATOR;
            formatted += rawAccount.charAt(i);
        }
        return formatted;
    }

    private boolean isSeparatorLoc(int val) {
        int[] locs = separatorLocations;
        for(int i = 0; i<locs.length; i++) {
            if (locs[i] == val) return true;
        }
        return false;
    }

    class AccountTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is left alone, so the cursor arithmetic below never runs on an empty
            // string.
            if (s.length() <= 0) return;
            String curText = s.toString();
            int cursorPos = editText.getSelectionStart();

            String formatted = "";
            String strippedText = curText.replaceAll("[^0-9]", "");
            // Each non-digit before the cursor moves it back by one, which converts the cursor
            // into a position within the digits-only string.
            Matcher m = pattern.matcher(curText.substring(0, cursorPos));
            while (m.find()) { cursorPos--; }

            // Digits beyond 18 are dropped, and the cursor is clamped to the end of the digits
            // that are kept.
            if (strippedText.length() > MAXIMUM_ACCOUNT_LENGTH) {
                strippedText = strippedText.substring(0, MAXIMUM_ACCOUNT_LENGTH);
                if (cursorPos > MAXIMUM_ACCOUNT_LENGTH) { cursorPos = MAXIMUM_ACCOUNT_LENGTH; }
            }

            // offsetAhead starts at the digit position and gains one for each dash placed before
            // it. With 5 digits before the cursor, the dash at index 3 moves it to 6, just after
            // 123-45.
            int offsetAhead = cursorPos;
            for(int i=0; i < strippedText.length(); i++){
                if (isSeparatorLoc(i)){
                    if (i < cursorPos) { offsetAhead++; }
                    formatted += ACCOUNT_NUMBER_SEPARATOR;
                }
                formatted += strippedText.charAt(i);
            }

            // The listener is removed while the text is replaced so setText does not call
            // afterTextChanged again, and it is added back for the next edit.
            editText.removeTextChangedListener(this);
            editText.setText(formatted);
            editText.setSelection(offsetAhead);
            editText.addTextChangedListener(this);
        }
    }
}

/*
 * Lets a driver enter, save and delete beneficiary payment details, with either a bank account or
 * a card as the payment type. Details stored locally under Model.getUnitId() are loaded into the
 * form when the screen opens. On save they are validated, sent to the web service through
 * SendMessageTask and, when the reply carries a positive id, stored locally again. Deletion goes
 * the same way and then clears the form. Two switches choose the payment type and are kept
 * mutually exclusive, the bank account field is regrouped with '-' as the user types, and fields
 * are checked both on losing focus and on save.
 */
package android.taxi.payment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.AddDriverPaymentData;
import android.taxi.service.webservice.request.RemoveDriverPaymentData;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity itself is the focus listener for all five text fields, so onFocusChange tells them
 * apart by view id.
 */
public class IPayDriverPaymentDataActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    private static final Logger log = LoggerFactory.getLogger(IPayDriverPaymentDataActivity.class);
    /**
     * Digit count of a bank account once separators are removed, used as the exact length in
     * validateAccount and as the cap when typed input is truncated and the cursor clamped.
     */
    private static int MAXIMUM_ACCOUNT_LENGTH = 18;
    /**
     * Inserted between digit groups in the bank account field; the save and focus checks strip it
     * with replace("-","") before validating.
     */
    private static char ACCOUNT_NUMBER_SEPARATOR = '-';
    /**
     * Item shown and edited on this screen, or null when nothing is stored for the unit; save
     * fills it in place and removal reloads it.
     */
    IPayDriverPaymentData.IPayDriverPaymentDataItem existingPaymentData;

    EditText iPayBeneficiaryFullName;
    EditText iPayBeneficiaryAddress;
    EditText iPayBeneficiaryCity;
    EditText iPayBeneficiaryBankAccount;
    EditText iPayBeneficiaryCard;
    Switch iPaySwitchBankAccount;
    Switch iPaySwitchCard;
    Button iPaySavePaymentData;

    /**
     * Matches any single non-digit; the text watcher counts matches before the cursor to turn a
     * text position into a digit index.
     */
    private Pattern pattern = Pattern.compile("[^0-9]");
    /**
     * Digit indices before which a separator goes, so 18 digits are grouped 3-13-2.
     */
    private int[] separatorLocations = {3,16};


    @Override
    protected void onCreate (Bundle saved) {
        super.onCreate(saved);
        log.debug("Opening Payment details activity");
        Intent intent = getIntent();
        int selectedTheme = intent.getIntExtra("selectedTheme", 0);
        boolean largeButtons = intent.getBooleanExtra("largeButtonsEnabled", false);
        // setTheme has to run before setContentView so the inflated views take the chosen style;
        // theme 1 picks the night styles and any other value the light ones.
        if (selectedTheme == 1) {
            setTheme(largeButtons ? R.style.Theme_Night : R.style.Theme_Night_SmallButtons);
        } else {
            setTheme(largeButtons ? R.style.Theme_Light : R.style.Theme_Light_SmallButtons);
        }

        setContentView(R.layout.activity_ipay_benefitiary_data);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ipay_payment_data_activity_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        super.setSupportActionBar(toolbar);
        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            super.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Loaded before the views are looked up, but applied to them only after both switches and
        // their listeners exist.
        existingPaymentData = getSavedPaymentDetails();
        iPayBeneficiaryFullName = findViewById(R.id.iPayBeneficiaryFullName);
        iPayBeneficiaryFullName.setOnFocusChangeListener(this);
        iPayBeneficiaryAddress = findViewById(R.id.iPayBeneficiaryAddress);
        iPayBeneficiaryAddress.setOnFocusChangeListener(this);

        iPayBeneficiaryCity = findViewById(R.id.iPayBeneficiaryCity);
        iPayBeneficiaryCity.setOnFocusChangeListener(this);

        iPayBeneficiaryBankAccount = findViewById(R.id.iPayBeneficiaryBankAccount);
        // Keeps the separators in place and the digit count capped while the user types.
        iPayBeneficiaryBankAccount.addTextChangedListener(new AccountTextWatcher());
        iPayBeneficiaryBankAccount.setOnFocusChangeListener(this);

        iPayBeneficiaryCard = findViewById(R.id.iPayBeneficiaryCard);
        iPayBeneficiaryCard.setOnFocusChangeListener(this);

        iPaySwitchBankAccount = findViewById(R.id.iPaySwitchBankAccount);

        // Checking one switch unchecks the other and disables its field, clearing any error there.
        // The other switch's listener then sees isChecked false, but because this switch is on it
        // changes nothing.
        iPaySwitchBankAccount.setOnCheckedChangeListener((view,isChecked) -> {
            if (isChecked) {
                iPaySwitchCard.setChecked(false);
                iPayBeneficiaryCard.setEnabled(false);
                iPayBeneficiaryCard.setError(null);
                iPayBeneficiaryBankAccount.setEnabled(true);
                iPayBeneficiaryBankAccount.requestFocus();
            } else {
                // When both switches end up off, the field this switch had disabled is enabled
                // again, so with no type chosen both numbers can be edited.
                if (!iPaySwitchCard.isChecked() && !iPayBeneficiaryCard.isEnabled()) {
                    iPayBeneficiaryCard.setEnabled(true);
                }
            }
        });

        iPaySwitchCard = findViewById(R.id.iPaySwitchCard);

        // Mirror of the bank account switch, with the roles of the two fields swapped.
        iPaySwitchCard.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                iPaySwitchBankAccount.setChecked(false);
                iPayBeneficiaryBankAccount.setEnabled(false);
                iPayBeneficiaryBankAccount.setError(null);
                iPayBeneficiaryCard.setEnabled(true);
                iPayBeneficiaryCard.requestFocus();
            } else {
                if (!iPaySwitchBankAccount.isChecked() && !iPayBeneficiaryBankAccount.isEnabled()) {
                    iPayBeneficiaryBankAccount.setEnabled(true);
                }
            }
        });

        // Must follow the switch set-up, because the setChecked calls inside run those listeners,
        // which touch the opposite switch and field.
        setExistingDataToTheUI(existingPaymentData);

        iPaySavePaymentData = findViewById(R.id.iPaySavePaymentData);

        iPaySavePaymentData.setOnClickListener((v) -> {
            log.debug("Clicked save button");
            // A field fails if it is empty or still carries an error from an earlier check; a
            // failing field gets its message set again.
            if (iPayBeneficiaryFullName.getText().toString().equals("") || iPayBeneficiaryFullName.getError() != null) {
                iPayBeneficiaryFullName.setError(getString(R.string.ipay_payment_data_activity_name_error));
            }

            if (iPayBeneficiaryAddress.getText().toString().equals("") || iPayBeneficiaryAddress.getError() != null) {
                iPayBeneficiaryAddress.setError(getString(R.string.ipay_payment_data_activity_address_error));
            }

            if (iPayBeneficiaryCity.getText().toString().equals("") || iPayBeneficiaryCity.getError() != null) {
                iPayBeneficiaryCity.setError(getString(R.string.ipay_payment_data_activity_city_error));
            }

            // Continues only when none of the three text fields holds an error; otherwise the
            // shown errors are the only feedback.
            if ((iPayBeneficiaryFullName.getError() == null && iPayBeneficiaryAddress.getError() == null && iPayBeneficiaryCity.getError() == null)) {

                String bankAccountNumberFormatted = iPayBeneficiaryBankAccount.getText().toString();
                // Strips the separators, so "105-0000000000000-26" becomes "105000000000000126".
                String bankAccount = bankAccountNumberFormatted.replace("-","");
                String card = iPayBeneficiaryCard.getText().toString();

                // The shared item is created if needed and overwritten with every form value
                // before the type checks, so it holds the new values even when a check below fails
                // and nothing is sent.
                if (existingPaymentData == null) {
                    existingPaymentData = new IPayDriverPaymentData.IPayDriverPaymentDataItem();
                }

                existingPaymentData.setFullName(iPayBeneficiaryFullName.getText().toString());
                existingPaymentData.setAddress(iPayBeneficiaryAddress.getText().toString());
                existingPaymentData.setCity(iPayBeneficiaryCity.getText().toString());
                existingPaymentData.setIPayBankAccountNumber(bankAccount);
                existingPaymentData.setIPayCardNumber(card);

                // Bank account path: the digits must pass validateAccount before the type is set
                // and the request goes out; otherwise the field shows an error.
                if (iPaySwitchBankAccount.isChecked() && !(iPaySwitchCard.isChecked())) {
                    if (validateAccount(bankAccount)) {
                        log.debug("Bank account data is valid, trying to save payment details to the service");
                        existingPaymentData.setIPayPaymentType(IPayDriverPaymentData.IPayDriverPaymentDataItem.IPayDriverPaymentType.BankAccount);
                        savePaymentDetails(existingPaymentData);
                    } else {
                        iPayBeneficiaryBankAccount.setError(getApplicationContext().getResources().getString(R.string.dialog_ipay_account_error));
                    }
                }

                // Card path: the only check is that the card text is not empty.
                if (iPaySwitchCard.isChecked() && !(iPaySwitchBankAccount.isChecked())) {
                    if (!card.equals("")) {
                        log.debug("Card data is valid, trying to save payment details to the service");
                        existingPaymentData.setIPayPaymentType(IPayDriverPaymentData.IPayDriverPaymentDataItem.IPayDriverPaymentType.PaymentCard);
                        savePaymentDetails(existingPaymentData);
                    } else {
                        iPayBeneficiaryCard.setError(getString(R.string.ipay_payment_data_activity_card_error));
                    }
                }

                // With neither switch on, nothing is sent and a dialog asks the user to enable a
                // payment type.
                if (!iPaySwitchBankAccount.isChecked() && !iPaySwitchCard.isChecked()) {
                    openAlertDialog(getString(R.string.ipay_payment_data_activity_warning_popup_title),
                            getString(R.string.ipay_payment_data_activity_enable_payment_warning_popup_message),
                            getString(R.string.ipay_payment_data_activity_popup_ok_button_text), null, null );
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.payment_data, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch(menuItem.getItemId()){

            case R.id.action_delete_payments:
                log.debug("Delete button clicked");
                // Delete is offered only for an item that already has a server id above zero and
                // when a unit id is known; the actual removal waits for the Yes button of the
                // confirmation dialog.
                if (existingPaymentData != null && existingPaymentData.getIdDriverPaymentData() > 0 && !Model.getUnitId().equals("")) {
                    DialogInterface.OnClickListener onYesClick = (dialog, which) -> {
                        log.debug("Trying to delete payment data for id: " + existingPaymentData.getIdDriverPaymentData());
                        removePaymentDetails();
                    };

                    openAlertDialog(getString(R.string.ipay_payment_data_activity_warning_popup_title),
                            getString(R.string.ipay_payment_data_activity_delete_warning_popup_message),
                            getString(R.string.ipay_payment_data_activity_popup_yes_button_text),
                            getString(R.string.ipay_payment_data_activity_popup_cancel_button_text),
                            onYesClick);
                } else {
                    Toast.makeText(IPayDriverPaymentDataActivity.this, R.string.ipay_payment_data_activity_delete_warning_no_data, Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the menu item as handled so the superclass does not process
                // it.
                return true;
            case R.id.action_payments_help:
                openAlertDialog(getString(R.string.ipay_payment_data_activity_help_action),
                        getString(R.string.ipay_payment_data_activity_help_popup_message),
                        getString(R.string.ipay_payment_data_activity_popup_close_button_text), null, null );

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's back arrow simply closes the screen.
        finish();
        return super.onSupportNavigateUp();
    }

    private void setExistingDataToTheUI(IPayDriverPaymentData.IPayDriverPaymentDataItem existingData) {
        if (existingData != null) {
            iPayBeneficiaryFullName.setText(existingData.getFullName());
            iPayBeneficiaryAddress.setText(existingData.getAddress());
            iPayBeneficiaryCity.setText(existingData.getCity());
            // Stored numbers have no separators, so they are regrouped for display; setText also
            // runs AccountTextWatcher, which produces the same grouping.
            if (!existingData.getIPayBankAccountNumber().equals("")) {
                String bankAccount = addSeparators(existingData.getIPayBankAccountNumber());
                iPayBeneficiaryBankAccount.setText(bankAccount);
            }
            iPayBeneficiaryCard.setText(existingData.getIPayCardNumber());
            // Setting the switches here runs their listeners, which also move focus to the enabled
            // field; a payment type other than these two leaves the switches untouched.
            if (existingData.getIPayPaymentType() == IPayDriverPaymentData.IPayDriverPaymentDataItem.IPayDriverPaymentType.BankAccount) {
                iPaySwitchBankAccount.setChecked(true);
                iPayBeneficiaryBankAccount.setEnabled(true);
                iPaySwitchCard.setChecked(false);
                iPayBeneficiaryCard.setEnabled(false);
            } else if (existingData.getIPayPaymentType() == IPayDriverPaymentData.IPayDriverPaymentDataItem.IPayDriverPaymentType.PaymentCard) {
                iPaySwitchCard.setChecked(true);
                iPayBeneficiaryCard.setEnabled(true);
                iPaySwitchBankAccount.setChecked(false);
                iPayBeneficiaryBankAccount.setEnabled(false);
            }
        } else {
            // With no data the form is reset: text and errors cleared, focus on the name, and both
            // switches off. Turning off a switch that was on runs its listener, which re-enables
            // the other field.
            iPayBeneficiaryFullName.getText().clear();
            iPayBeneficiaryFullName.setError(null);
            iPayBeneficiaryFullName.requestFocus();
            iPayBeneficiaryAddress.getText().clear();
            iPayBeneficiaryAddress.setError(null);
            iPayBeneficiaryCity.getText().clear();
            iPayBeneficiaryCity.setError(null);
            iPayBeneficiaryBankAccount.getText().clear();
            iPayBeneficiaryBankAccount.setError(null);
            iPayBeneficiaryCard.getText().clear();
            iPayBeneficiaryCard.setError(null);
            iPaySwitchCard.setChecked(false);
            iPaySwitchBankAccount.setChecked(false);
        }
    }

    /**
     * Sends the item to the service and, only on a confirmed save, writes it to local storage
     * under the unit id.
     */
    private void savePaymentDetails (IPayDriverPaymentData.IPayDriverPaymentDataItem iPayDriverPaymentDataItem) {
        IPayDriverPaymentData localPaymentDetails = new IPayDriverPaymentData(this);
        // Without a unit id no request is made and the user sees the same error dialog as for a
        // failed save.
        if (!Model.getUnitId().equals("")) {
            log.debug("Trying to save payment details for unit: " + Model.getUnitId() + " with name: " + iPayDriverPaymentDataItem.getFullName() + " and payment type: " + iPayDriverPaymentDataItem.getIPayPaymentType());
            AddDriverPaymentData request = new AddDriverPaymentData();
            request.setUnitId(Model.getUnitId());
            request.setDriverPaymentDataItem(iPayDriverPaymentDataItem);
            new SendMessageTask((input, output) -> {
                // A reply of any other type, including null, counts as a failure.
                if (output instanceof AddDriverPaymentData) {
                    AddDriverPaymentData response = (AddDriverPaymentData) output;
                    // A positive id in the returned item is the sign of success.
                    if (response.getDriverPaymentDataItem().getIdDriverPaymentData() > 0) {
                        log.debug("Response was successful, saving data locally");
                        // The server id is copied onto the local item before it is saved, which
                        // later lets the delete menu pass its id check.
                        iPayDriverPaymentDataItem.setIdDriverPaymentData(response.getDriverPaymentDataItem().getIdDriverPaymentData());
                        localPaymentDetails.saveDriversIPayPaymentData(Model.getUnitId(), iPayDriverPaymentDataItem);
                        openAlertDialog(getString(R.string.ipay_payment_data_activity_success_popup_title),
                                getString(R.string.ipay_payment_data_activity_saved_popup_message),
                                getString(R.string.ipay_payment_data_activity_popup_close_button_text), null,
                                (dialog, which) -> finish());
                    } else {
                        log.debug("Response was not successful, notifying user with alert dialog");
                        openAlertDialog(getString(R.string.ipay_payment_data_activity_error_popup_title),
                                getString(R.string.ipay_payment_data_activity_saving_error_popup_message),
                                getString(R.string.ipay_payment_data_activity_popup_close_button_text), null, null );
                    }
                } else {
                    log.debug("Response was not successful, notifying user with alert dialog");
                    openAlertDialog(getString(R.string.ipay_payment_data_activity_error_popup_title),
                            getString(R.string.ipay_payment_data_activity_saving_error_popup_message),
                            getString(R.string.ipay_payment_data_activity_popup_close_button_text), null, null );
                }
            }, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            openAlertDialog(getString(R.string.ipay_payment_data_activity_error_popup_title),
                    getString(R.string.ipay_payment_data_activity_saving_error_popup_message),
                    getString(R.string.ipay_payment_data_activity_popup_close_button_text), null, null);
        }
    }

    /**
     * Reached only through the delete confirmation, which has already checked that
     * existingPaymentData is present with a positive id.
     */
    private void removePaymentDetails() {

        RemoveDriverPaymentData request = new RemoveDriverPaymentData();
        request.setId(existingPaymentData.getIdDriverPaymentData());
        log.debug("Trying to remove payment details for unit: " + Model.getUnitId() + " with name: " + existingPaymentData.getFullName() + " and payment type: " + existingPaymentData.getIPayPaymentType());
        new SendMessageTask((input, output) -> {
            // A non-null reply is assumed to be a RemoveDriverPaymentData and is cast without a
            // type check.
            if (output != null && ((RemoveDriverPaymentData) output).isRemovalSuccessful()) {
                log.debug("Removal response was successful, removing data locally");
                IPayDriverPaymentData localPaymentDetails = new IPayDriverPaymentData(this);
                localPaymentDetails.deleteDriverIPayPaymentData(Model.getUnitId());
                // The item is reloaded from storage after the local delete and passed to
                // setExistingDataToTheUI; a null result takes its clearing branch.
                existingPaymentData = getSavedPaymentDetails();
                setExistingDataToTheUI(existingPaymentData);
                openAlertDialog(getString(R.string.ipay_payment_data_activity_success_popup_title),
                        getString(R.string.ipay_payment_data_activity_removal_success_popup_message),
                        getString(R.string.ipay_payment_data_activity_popup_ok_button_text), null, null );
            } else {
                log.debug("Removal response was not successful, notifying user with alert dialog");
                openAlertDialog(getString(R.string.ipay_payment_data_activity_error_popup_title),
                        getString(R.string.ipay_payment_data_activity_removal_error_popup_message),
                        getString(R.string.ipay_payment_data_activity_popup_close_button_text), null, null );
            }
        }, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Returns the stored item for the current unit, or null when no unit id is set.
     */
    private IPayDriverPaymentData.IPayDriverPaymentDataItem getSavedPaymentDetails() {
        IPayDriverPaymentData localPaymentDetails = new IPayDriverPaymentData(this);
        if (!Model.getUnitId().equals("")) {
            return localPaymentDetails.getDriversIPayPaymentData(Model.getUnitId());
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch hides the soft keyboard while some view has focus, and the event is then
        // dispatched as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Errors are only ever added here, when a field loses focus; gaining focus changes
        // nothing.
        if (!hasFocus) {
            if (v.getId() == iPayBeneficiaryAddress.getId()) {
                if (iPayBeneficiaryAddress.getText().toString().equals("")) {
                    iPayBeneficiaryAddress.setError(getString(R.string.ipay_payment_data_activity_address_error));
                }
            } else if (v.getId() == iPayBeneficiaryCity.getId()) {
                if (iPayBeneficiaryCity.getText().toString().equals("")) {
                    iPayBeneficiaryCity.setError(getString(R.string.ipay_payment_data_activity_city_error));
                }
            } else if (v.getId() == iPayBeneficiaryFullName.getId()) {
                if (iPayBeneficiaryFullName.getText().toString().equals("")) {
                    iPayBeneficiaryFullName.setError(getString(R.string.ipay_payment_data_activity_name_error));
                }
            } else if (v.getId() == iPayBeneficiaryBankAccount.getId()) {
                // The account number is checked only while its switch is on, so a disabled or
                // unused field never shows the account error.
                if (iPaySwitchBankAccount.isChecked()) {
                    String bankAccount = iPayBeneficiaryBankAccount.getText().toString().replace("-","");
                    if (!validateAccount(bankAccount)) {
                        iPayBeneficiaryBankAccount.setError(getApplicationContext().getResources().getString(R.string.dialog_ipay_account_error));
                    }
                }
            }
        }
    }

    /**
     * A negative button and a click action are added only when onClickAction is given; otherwise
     * the dialog has just a positive button that dismisses it.
     */
    private void openAlertDialog (String title, String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener onClickAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
        if (onClickAction != null) {
            builder.setPositiveButton(positiveButtonText, onClickAction);
            builder.setNegativeButton(negativeButtonText, null);
        } else {
            builder.setPositiveButton(positiveButtonText, null);
        }
        builder.create();
        builder.show();
    }

    private boolean validateAccount(String accountNumber) {
        //Check the account length
        if (accountNumber.length() != MAXIMUM_ACCOUNT_LENGTH) {
            return false;
        }

        // The first three digits must equal one of these codes.
        int[] validBankCodes = {105,115,125,145,150,155,160,165,170,180,190,200,205,220,250,265,275,285,295,310,325,330,340,355,360,370,375,380,385};

        boolean validBankCodeUsed = false;
        try {
            // Any non-digit among the first three characters makes parseInt throw, and the catch
            // turns that into false.
            int bankCode = Integer.parseInt(accountNumber.substring(0, 3));

            for(int validBankCode : validBankCodes) {
                if(bankCode == validBankCode){
                    validBankCodeUsed = true;
                    break;
                }
            }
            if (!validBankCodeUsed) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // The last two digits are a mod-97 control number over the first sixteen
        try{
            // Sixteen digits times 100 stays below 10^18, within long range, so the product cannot
            // overflow.
            long accountNumPart = Long.parseLong(accountNumber.substring(0,16));
            long controlDigits = Long.parseLong(accountNumber.substring(16,18));
            // For example, "105000000000000126" gives 105000000000000100 % 97 = 72, and 98 - 72 =
            // 26, which matches the last two digits, so the number is valid.
            if (98-((accountNumPart*100)%97) == controlDigits) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    /**
     * Puts a separator before each digit index listed in separatorLocations, so
     * "105000000000000126" becomes "105-0000000000000-26"; shorter input gets only the separators
     * it reaches.
     */
    private String addSeparators(String numOnly) {
        String numWithSeparators = "";
        for (int i=0;i<numOnly.length();i++) {
            if (isSeparatorLoc(i)) {
                numWithSeparators += ACCOUNT_NUMBER_SEPARATOR;
            }
            numWithSeparators += numOnly.charAt(i);
        }
        return numWithSeparators;
    }

    /**
     * Linear search over the two separator indices.
     */
    private boolean isSeparatorLoc(int loc) {
        for (int i : separatorLocations) {
            if (i == loc) return true;
        }
        return false;
    }

    /**
     * Regroups the bank account text after every edit and keeps the cursor next to the same digit.
     */
    class AccountTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is left alone, so clearing the field does not trigger a rewrite.
            if(s.length() <= 0) return;

            String str = s.toString();

            // Cursor position in the text as it is now, separators included.
            int cp = iPayBeneficiaryBankAccount.getSelectionStart();//cursor position
            String number = str.replaceAll("[^0-9]","");
            Matcher matcher =  pattern.matcher(str.substring(0,cp));

            // Each non-digit before the cursor lowers it by one, giving a digit index; for
            // example, cursor 6 in "105-00" becomes 5.
            while(matcher.find()){
                cp--;
            }

            // Extra digits beyond the limit are dropped, and the cursor is clamped so it stays
            // within the kept digits.
            if(number.length()>MAXIMUM_ACCOUNT_LENGTH) {
                number = number.substring(0, MAXIMUM_ACCOUNT_LENGTH);
                if(cp > MAXIMUM_ACCOUNT_LENGTH){
                    cp = MAXIMUM_ACCOUNT_LENGTH;
                }
            }

            String fin = "";
            int newCursorPosition = cp;

            // Rebuilds the text from digits only, moving the cursor right by one for each
            // separator inserted before it; typing "1050" with the cursor at 4 gives "105-0" with
            // the cursor at 5.
            for (int i = 0; i < number.length(); i++){
                if (isSeparatorLoc(i)){
                    if (i < cp) {
                        newCursorPosition++;
                    }
                    fin += ACCOUNT_NUMBER_SEPARATOR;
                }

                fin += number.charAt(i);
            }

            // The watcher removes itself before setText and re-adds itself afterwards; otherwise
            // setText would call afterTextChanged again and recurse.
            iPayBeneficiaryBankAccount.removeTextChangedListener(this);
            iPayBeneficiaryBankAccount.setText(fin);
            iPayBeneficiaryBankAccount.setSelection(newCursorPosition);
            iPayBeneficiaryBankAccount.addTextChangedListener(this);
        }

    }

}

/*
 * Lets the driver choose an auction distance filter from three radio options: two distances and
 * "all". The distances come from NetCabSettings through fillAuctionDistanceValues, and that call
 * must run before the option labels are built. The dialog then checks the option that matches the
 * value stored in the private "AuctionDistanceSetting" preferences. It writes a new value on every
 * selection change, and "all" is stored as 0.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.util.NetCabSettings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class AuctionDistanceSettingsDialog extends TaxiDialog
{
    private Button closeDialogButton;
    private ImageButton closeDialogImageButton;

    private SharedPreferences  preferences;

    private RadioGroup auctionDistanceRadioGroup;
    private RadioButton  optionOneRadioButton;
    private RadioButton  optionTwoRadioButton;
    private RadioButton  optionThreeRadioButton;

    /**
     * Holds at least two entries; indexes 0 and 1 feed options one and two.
     */
    private int[] auctionDistances;

    public AuctionDistanceSettingsDialog(Context context, int theme, boolean justDismiss, TaxiDialogType dialogType)
    {
        super(context, theme, R.layout.dialog_auction_distance_setting, justDismiss, dialogType);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the labels below, which index auctionDistances.
        fillAuctionDistanceValues();

        closeDialogButton = (Button) findViewById(R.id.closeDialogButton);
        if(closeDialogButton != null)
        {
            closeDialogButton.setOnClickListener(view -> dismiss());
        }

        closeDialogImageButton = (ImageButton) findViewById(R.id.closeDialogImageButton);
        if(closeDialogImageButton != null)
        {
            closeDialogImageButton.setOnClickListener(view -> dismiss());
        }

        auctionDistanceRadioGroup = (RadioGroup) findViewById(R.id.auctionDistanceRadioGroup);

        optionOneRadioButton = (RadioButton) findViewById(R.id.rbOptionOne);
        if (optionOneRadioButton != null)
        {
            // The "{0}" placeholder in the shared label string is replaced by the distance, so
            // with the defaults option one shows 2000 and option two shows 5000.
            String optionOneText = getContext().getResources().getString(R.string.auction_distance_option_value).
                    replace("{0}", String.valueOf(auctionDistances[0]));

            optionOneRadioButton.setText(optionOneText);
        }

        optionTwoRadioButton = (RadioButton) findViewById(R.id.rbOptionTwo);
        if (optionTwoRadioButton != null)
        {
            String optionOneText = getContext().getResources().getString(R.string.auction_distance_option_value).
                    replace("{0}", String.valueOf(auctionDistances[1]));

            optionTwoRadioButton.setText(optionOneText);
        }

        optionThreeRadioButton = (RadioButton) findViewById(R.id.rbOptionThree);
        if (optionThreeRadioButton != null)
        {
            optionThreeRadioButton.setText(getContext().getText(R.string.auction_distance_option_all));
        }

        // Check radio button that is selected
        preferences = getContext().getSharedPreferences("AuctionDistanceSetting", Context.MODE_PRIVATE);
        // A missing key yields 0, which normally matches neither distance and so falls to the else
        // branch, checking option three ("all").
        int selectedValue = preferences.getInt("auctionDistanceFilterValue", 0);

        // The buttons are used here without the null checks above, so this relies on the layout
        // containing all three. Example with defaults {2000, 5000}: a stored 5000 fails this test,
        // matches the next one and checks option two.
        if(selectedValue == this.auctionDistances[0])
        {
            optionOneRadioButton.setChecked(true);
            optionTwoRadioButton.setChecked(false);
            optionThreeRadioButton.setChecked(false);
        }
        else if(selectedValue == this.auctionDistances[1])
        {
            optionOneRadioButton.setChecked(false);
            optionTwoRadioButton.setChecked(true);
            optionThreeRadioButton.setChecked(false);
        }
        else
        {
            optionOneRadioButton.setChecked(false);
            optionTwoRadioButton.setChecked(false);
            optionThreeRadioButton.setChecked(true);
        }

        // The listener is attached only after the initial check state is set, so restoring the
        // saved choice does not write it back to preferences.
        if(auctionDistanceRadioGroup != null)
        {
             auctionDistanceRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
             {
                 switch (checkedId)
                 {
                     case R.id.rbOptionOne:
                         preferences.edit().putInt("auctionDistanceFilterValue", auctionDistances[0]).apply();
                         break;
                     case R.id.rbOptionTwo:
                         preferences.edit().putInt("auctionDistanceFilterValue", auctionDistances[1]).apply();
                         break;
                     case R.id.rbOptionThree:
                         // Storing 0 for "all" matches what the startup check treats as option
                         // three.
                         preferences.edit().putInt("auctionDistanceFilterValue", 0).apply();
                         break;
                 }
             });
         }
    }

    /**
     * Takes the distances from NetCabSettings when it returns at least two entries, otherwise falls
     * back to 2000 and 5000.
     */
    private void fillAuctionDistanceValues()
    {
        int[] fetchedValues = NetCabSettings.getAuctionDistanceSettingValues();
        if(fetchedValues != null && fetchedValues.length > 1)
        {
            // Only indexes 0 and 1 are ever read, so any further entries are ignored.
            auctionDistances = fetchedValues;
        }
        else
        {
            auctionDistances = new int[] { 2000, 5000};
        }
    }
}

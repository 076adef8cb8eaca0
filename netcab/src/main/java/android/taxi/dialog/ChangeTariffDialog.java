/*
 * Lets the driver pick the software taximeter's tariff, 1 to 3, or enter a fixed fare, and applies
 * the choice to SoftwareTaximeter when Accept is pressed. Which radio buttons show depends on
 * NetCabSettings read when the dialog is built. The third tariff hides unless the three-tariff
 * system is on, the second also hides under the one-tariff system, and the fixed option hides
 * unless fixed fares are enabled. The fare field appears only while the fixed option is checked.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.softwaretaximeter.SoftwareTaximeter;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ChangeTariffDialog extends TaxiDialog {

    public ChangeTariffDialog(Context context, int themeId, boolean cancelable, TaxiDialogType dialogType) {
        super(context, themeId, R.layout.dialog_change_tariff, cancelable, dialogType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RadioGroup tariffSwitcherRadioButtons = findViewById(R.id.rdgSelectTariff);
        RadioButton tariff1RadioButton = findViewById(R.id.rdbSelectTariff1);
        RadioButton tariff2RadioButton = findViewById(R.id.rdbSelectTariff2);
        RadioButton tariff3RadioButton = findViewById(R.id.rdbSelectTariff3);
        RadioButton tariffFixedRadioButton = findViewById(R.id.rdbSelectTariffFixed);
        EditText fixedFareEditText = findViewById(R.id.etFixedFare);

        // Hidden at start; the group listener below is the only code that shows it again.
        fixedFareEditText.setVisibility(View.GONE);

        // The one-tariff setting is checked only when three tariffs are off, so with the
        // three-tariff system on, all three buttons stay visible whatever it says.
        if(!NetCabSettings.getUseThreeTariffSystem()) {
            tariff3RadioButton.setVisibility(View.GONE);
            if(NetCabSettings.getUseOneTariffSystem()) {
                tariff2RadioButton.setVisibility(View.GONE);
            }
        }

        if(!NetCabSettings.getSoftwareTaximeterEnableFixedFare())
            tariffFixedRadioButton.setVisibility(View.GONE);
        else {
            tariffSwitcherRadioButtons.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                if(checkedId == R.id.rdbSelectTariffFixed)
                    fixedFareEditText.setVisibility(View.VISIBLE);
                else
                    fixedFareEditText.setVisibility(View.GONE);
            });
        }

        ((Button)findViewById(R.id.btnChangeTariffAccept)).setOnClickListener(view -> {
            // The setting is read again at click time, so the fixed branch needs both the setting
            // and the fixed button checked.
            if(NetCabSettings.getSoftwareTaximeterEnableFixedFare() && tariffFixedRadioButton.isChecked()) {
                float fixedFareValue;
                try {
                    fixedFareValue = Float.parseFloat(fixedFareEditText.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or non-numeric entry, for example "12,5", fails to parse, and
                    // returning here leaves the dialog open with nothing applied.
                    return;
                }
                SoftwareTaximeter.setFixedFare(fixedFareValue);
            } else {
                // Defaults to 1, so if no tariff button is checked the first tariff is applied;
                // with the third button checked the result is 3.
                int tariff = 1;
                if (!tariff1RadioButton.isChecked()) {
                    if (tariff2RadioButton.isChecked()) {
                        tariff = 2;
                    } else if (tariff3RadioButton.isChecked()) {
                        tariff = 3;
                    }
                }

                SoftwareTaximeter.setTariffManual(tariff);
            }

            // close dialog
            dismiss();
        });
    }
}

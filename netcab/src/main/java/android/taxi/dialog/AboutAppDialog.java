/*
 * A bottom sheet that shows device id, app version, Android version and device manufacturer. The
 * constructor inflates the layout once and wires the close button and the copy-to-clipboard
 * section. showAboutBottomSheetDialog fills in the values and then shows the sheet fully expanded.
 * A tap on the clipboard section copies "label: value" lines, using the dialog title as the clip
 * label.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.util.HelperMethods;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class AboutAppDialog {
    private Context context;
    private BottomSheetDialog bottomSheetDialog;
    private ImageView aboutDialogCloseButton;
    private ConstraintLayout aboutDialogClipboardSection;
    private TextView aboutDialogTitleText, aboutDialogIdValue, aboutDialogIdTitle, aboutDialogAppVersionValue, aboutDialogAppVersionTitle, aboutDialogAndroidVersionValue, aboutDialogAndroidVersionTitle, aboutDialogDeviceManufacturerValue, aboutDialogDeviceManufacturerTitle;

    public AboutAppDialog(Context context) {
        this.context = context;
        instantiateAboutAppBottomSheetDialog();
    }

    private void instantiateAboutAppBottomSheetDialog() {
        // The dialog and its views are created once per AboutAppDialog and reused by every later
        // show call.
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.about_app_bottom_sheet);

        //find all of the views in the dialog
        this.aboutDialogTitleText = bottomSheetDialog.findViewById(R.id.aboutDialogTitleText);
        // findViewById gives null when the layout has no such id. The value setters in
        // showAboutBottomSheetDialog skip any view that is null.
        this.aboutDialogIdValue = bottomSheetDialog.findViewById(R.id.aboutDialogIdValue);
        this.aboutDialogIdTitle = bottomSheetDialog.findViewById(R.id.aboutDialogIdTitle);
        this.aboutDialogAppVersionValue = bottomSheetDialog.findViewById(R.id.aboutDialogAppVersionValue);
        this.aboutDialogAppVersionTitle = bottomSheetDialog.findViewById(R.id.aboutDialogAppVersionTitle);
        this.aboutDialogAndroidVersionValue = bottomSheetDialog.findViewById(R.id.aboutDialogAndroidVersionValue);
        this.aboutDialogAndroidVersionTitle = bottomSheetDialog.findViewById(R.id.aboutDialogAndroidVersionTitle);
        this.aboutDialogDeviceManufacturerValue = bottomSheetDialog.findViewById(R.id.aboutDialogDeviceManufacturerValue);
        this.aboutDialogDeviceManufacturerTitle = bottomSheetDialog.findViewById(R.id.aboutDialogDeviceManufacturerTitle);

        this.aboutDialogCloseButton = bottomSheetDialog.findViewById(R.id.aboutDialogCloseButton);
        if (aboutDialogCloseButton != null) {
            // Closing only dismisses the sheet. The texts stay in place until the next show call
            // overwrites them.
            aboutDialogCloseButton.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }

        this.aboutDialogClipboardSection = bottomSheetDialog.findViewById(R.id.aboutDialogClipboardSection);
        if (aboutDialogClipboardSection != null) {
            // The text is built at the moment of the tap, so it reflects the values from the most
            // recent show call.
            aboutDialogClipboardSection.setOnClickListener(v -> HelperMethods.copyTextToClipboard(context, aboutDialogTitleText.getText().toString(), generateClipboardData()));
        }
    }

    /**
     * All four values are written before the dialog is shown, so the sheet never opens with the
     * previous texts.
     */
    public void showAboutBottomSheetDialog(String deviceId, String appVersion, String androidVersion, String deviceManufacturer) {
        if (aboutDialogIdValue != null)
            aboutDialogIdValue.setText(deviceId);
        if (aboutDialogAppVersionValue != null)
            aboutDialogAppVersionValue.setText(appVersion);
        if (aboutDialogAndroidVersionValue != null)
            aboutDialogAndroidVersionValue.setText(androidVersion);
        if (aboutDialogDeviceManufacturerValue != null)
            aboutDialogDeviceManufacturerValue.setText(deviceManufacturer);

        // If the sheet is already visible, it is dismissed first so that the expanded state and
        // show below present it again from the start.
        if (bottomSheetDialog.isShowing())
            bottomSheetDialog.dismiss();

        // Forcing STATE_EXPANDED makes the sheet open at full height instead of whatever state it
        // had last.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetDialog.show();
    }

    /**
     * Does nothing while the sheet is hidden. When it is visible, it re-shows it expanded with the
     * same texts.
     */
    public void restartDialogIfShowing() {
        if (bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetDialog.show();
        }
    }

    public void dismissDialog() {
        if (bottomSheetDialog != null)
            bottomSheetDialog.dismiss();
    }

    /**
     * Builds four lines in the form "<title text>: <value text>", joined by "\n" with no newline
     * after the last. The titles come from the layout, so they follow its labels.
     */
    private String generateClipboardData() {
        return aboutDialogIdTitle.getText().toString() + ": " + aboutDialogIdValue.getText().toString() + "\n" +
                aboutDialogAppVersionTitle.getText().toString() + ": " + aboutDialogAppVersionValue.getText().toString() + "\n" +
                aboutDialogAndroidVersionTitle.getText().toString() + ": " + aboutDialogAndroidVersionValue.getText().toString() + "\n" +
                aboutDialogDeviceManufacturerTitle.getText().toString() + ": " + aboutDialogDeviceManufacturerValue.getText().toString();
    }
}

/*
 * Base for the app's dialogs. It picks a light or night theme in a large- or small-button form,
 * sets up a dimmed window with no title, and shows itself on construction unless the driver is
 * driving and the type is not in an allowed list. A static map keyed by dialog type records which
 * types are open. show() uses it to refuse a second dialog of a type already showing, and
 * dismiss() frees that type's slot.
 */
package android.taxi.dialog;

import android.content.Context;
import android.preference.PreferenceManager;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import java.util.HashMap;

/**
 * This class contains custom dialog class used in this activity. Dialog is different in small/dark theme because of the
 * different button sizes used.
 */
public class TaxiDialog extends AppCompatDialog {
    private static final String TAG = "TaxiDialog";
    /**
     * Shared by all instances, and a type with no entry counts as closed. There is one flag per
     * type, so all instances of the same type share one slot.
     */
    private static HashMap<TaxiDialogType, Boolean> mShowingDialogs = new HashMap<>();

    public enum TaxiDialogType {
        LastOrders, CallHistory, ContactList, DriverList, AddressSignup, Invoice, SendSMS, StandInfo, ZoneInfo, FuelRefill, ShiftReport,
        TripInfo, AuctionList, ContactInfo, ZoneSignup, MultipleCustomJobDetails, ChooseLogoutEndShift, Help, AuctionDetail,
        DriverDispatchTypes, WebHelp, ChangeDriverCategories, LoadingDialog, StandSignUpDialog,
        TargetDetail, PaymentReminderDialog, InterventionDialog, FiscalUnlockDialog, CancelCustomerReasonDialog,
        IPayDialog, TaxiBlokDialog, AuctionDistanceSettingsDialog, ChangeTariffDialog, FixedRouteDialog, FixedPricePaymentDialog,
        LogIn, LogOut, MonriPaymentDialog, DriverVehicleLoginDialog, Alt4cReportDialog
    }

    public TaxiDialogType dialogType;

    /**
     * The useFullScreen flag also sets cancelability: true makes the dialog both cancelable and
     * full-screen, false makes it neither.
     */
    public TaxiDialog(Context context, int theme, int layout, boolean useFullScreen, TaxiDialogType type) {
        // Picks one of four styles. The large-buttons preference, which defaults to the app
        // setting, chooses the button size, and selectedTheme 0 chooses light while any other
        // value chooses night.
        super(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_large_buttons", NetCabSettings.largeButtonsAreEnabledByDefault()) ?
                (AndroidTaxiActivity.selectedTheme == 0) ? R.style.Theme_Dialog_Light : R.style.Theme_Dialog_Night :
                (AndroidTaxiActivity.selectedTheme == 0) ? R.style.Theme_Dialog_Light_SmallButtons : R.style.Theme_Dialog_Night_SmallButtons);

        Log.d(TAG, TAG);
        this.dialogType = type;
        this.setCancelable(useFullScreen);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.dimAmount = 0.7f;

        if(useFullScreen) {		
        	params.width = WindowManager.LayoutParams.MATCH_PARENT;
        	params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }      
        getWindow().setAttributes(params);

        // Prevent pop-up dialogs from being displayed during the ride (but allow a few exceptions).
        if (Model.getDriverState() != Model.DriverState.Driving || NetCabSettings.getEnableDialogsFragmentsDuringRide()
                || type == TaxiDialogType.Invoice || type == TaxiDialogType.AddressSignup
                || type == TaxiDialogType.AuctionList || type == TaxiDialogType.TripInfo
                || type == TaxiDialogType.ContactInfo
                || type == TaxiDialogType.SendSMS) {
            // LogOut dialogs are never shown here, so the caller must show them. The full-screen
            // size is applied again once the window is on screen.
            if(type != TaxiDialogType.LogOut) this.show();
            if(useFullScreen) {
            	getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        	}
    }

    @Override
    public void show() {
        if (isDialogOpen(dialogType)) {
            return;
        }
        // For one specific company id, an auction list is not shown while an SMS dialog is open.
        if (NetCabSettings.getCompanyId() == 490 && isDialogOpen(TaxiDialogType.SendSMS) && dialogType == TaxiDialogType.AuctionList) {
            return;
        }
        mShowingDialogs.put(dialogType, true);
        super.show();
    }

    private boolean isDialogOpen(TaxiDialogType dialogType) {
        if (!mShowingDialogs.containsKey(dialogType)) {
            return false;
        } else {
             return mShowingDialogs.get(dialogType);
        }
    }


    @Override
    public void dismiss() {
        // The slot is cleared only after super.dismiss(). Cancelling also ends here, because
        // Dialog.cancel() calls dismiss().
        super.dismiss();
        mShowingDialogs.put(dialogType,false);
    }
}

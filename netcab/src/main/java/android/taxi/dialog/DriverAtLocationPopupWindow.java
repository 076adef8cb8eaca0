package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.taxi.R;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ncorti.slidetoact.SlideToActView;

/**
 * Full-screen popup showing the passenger address and a slider the driver uses to confirm arrival
 * at a target.
 */
public class DriverAtLocationPopupWindow {

    // The interface that can be implemented by listeners to handle state changes
    public interface DriverAtLocationPopupWindowInterface {
        void onDriverConfirmed(int targetId);
    }

    // The layout inflater that will be used to create the popupwindow
    private final LayoutInflater    layoutInflater;

    // The listener that is notified about taxi-related events
    private final DriverAtLocationPopupWindowInterface listener;

    // The actual popupWindow object that will be shown
    private PopupWindow             popupWindow;

    // The address of the passenger is the only item that is shown besides the slider
    private TextView                address;

    // The primary view of the popup window object
    private View                    popupView;

    // A custom view that allows the driver to confirm the arrival at the location
    private SlideToActView          slideToActView;

    // The target the driver is confirming the arrival at
    private int                     targetId;


    public DriverAtLocationPopupWindow(LayoutInflater layoutInflater, DriverAtLocationPopupWindowInterface listener) {
        this.layoutInflater = layoutInflater;
        this.listener = listener;

        // Views and the PopupWindow are built once here and reused by every showPopupWindow call.
        initialize();
    }

    private void initialize() {

        this.popupView = layoutInflater.inflate(R.layout.driver_at_customers_location_popup_window, null);

        // With a null root, the inflated layout's own size is ignored, so the full-screen size is
        // given here.
        this.popupWindow = new PopupWindow(
                this.popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        this.popupWindow.setAnimationStyle(R.style.popupAnimationTop);
        this.popupWindow.setOutsideTouchable(true);
        // Focusable together with outside-touchable lets a tap outside the popup close it without
        // confirming.
        this.popupWindow.setFocusable(true);

        this.address = popupView.findViewById(R.id.at_location_address_text);
        this.slideToActView = popupView.findViewById(R.id.driver_at_location_slider);
        this.slideToActView.setBumpVibration(50);
        // Reports the targetId stored by the latest showPopupWindow call, then closes the popup.
        this.slideToActView.setOnSlideCompleteListener(view -> {
            // notify listener and close popup window
            if (this.listener != null)
                this.listener.onDriverConfirmed(this.targetId);
            dismiss();
        });
    }

    /**
     * Does nothing if the views or window were not created.
     */
    public void showPopupWindow(String address, int targetId) {
        if(this.address == null)
            return;

        // Check validity of popupWindow
        if(this.popupWindow == null)
            return;

        // Set target
        this.targetId = targetId;

        // The target is stored before the popup is shown, so the slider callback cannot report the
        // previous target.
        this.address.setText(address);

        // Reset SlideToActView
        if(slideToActView.isCompleted())
            slideToActView.resetSlider();

        // Show popup
        this.popupWindow.showAtLocation(findAnchorView(), Gravity.CENTER, 0, 0);
    }

    // Returns a view attached to the hosting activity's window, so the popup gets a valid token.
    private View findAnchorView() {
        Context context = layoutInflater.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return ((Activity) context).getWindow().getDecorView();
            context = ((ContextWrapper) context).getBaseContext();
        }
        return popupView;
    }

    /**
     * Safe to call when the popup is already hidden.
     */
    public void dismiss() {
        if(this.popupWindow != null)
            this.popupWindow.dismiss();
    }

    public boolean isVisible() {
        return this.popupWindow != null && this.popupWindow.isShowing();
    }
}

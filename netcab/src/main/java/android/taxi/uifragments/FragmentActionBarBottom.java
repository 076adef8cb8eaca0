/*
 * Shows the bottom action bar and passes the login/logout, IMR and SIP mute, theme, last-orders,
 * call-history and phone-book buttons to the hosting activity, which must implement
 * ActionBarFragmentInterface. Button labels and icons are drawn from static Model state: the
 * driver state chooses login or logout, and the imrMuted and sipMuted flags choose the speaker
 * icons. An OrientationEventListener created with the view watches the device sensor and redraws
 * the labels whenever the configuration orientation differs from the one last seen. In portrait,
 * logout and mute labels are shortened and mute icons drawn smaller. The listener is disabled and
 * dropped in onDestroyView, and a new one is made with each view.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.uifragments.FragmentActionBarTop.ActionBarFragmentInterface;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class FragmentActionBarBottom extends Fragment
    {
        /**
         * Log tag used for the orientation-change messages.
         */
        protected static final String TAG = "FragmentActionBarBottom";
        private ActionBarFragmentInterface _callback;
        private boolean orientationPortrait = false;
        /**
         * Starts at 0, which matches neither portrait (1) nor landscape (2), so the first sensor
         * event after the view is built always triggers a redraw.
         */
        private int lastOrientation = 0;
        private OrientationEventListener mOrientationEventListener;

        Button loginButton;
        Button muteButtonSIP;
        Button muteButtonIMR;
        private ImageButton menuChangeTheme;
        private ImageButton menuLastOrders;
        private ImageButton menuCallHistory;
        private ImageButton menuPhoneBook;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);

            View v = inflater.inflate(R.layout.fragment_mobile_call_center_action_bar_bottom, container, false);

            loginButton = (Button) v.findViewById(R.id.action_bottom_login);
            muteButtonIMR = (Button) v.findViewById(R.id.action_bottom_mute_imr);
            muteButtonSIP = (Button) v.findViewById(R.id.action_bottom_mute_sip);
            menuChangeTheme = (ImageButton) v.findViewById(R.id.action_bottom_change_theme);
            menuLastOrders = (ImageButton) v.findViewById(R.id.action_botom_last_orders_list);
            menuCallHistory = (ImageButton) v.findViewById(R.id.action_botom_call_history);
            menuPhoneBook = (ImageButton) v.findViewById(R.id.action_botom_phonebook);

            // Sensor events arrive far more often than real rotations, so the configuration
            // orientation is compared with the last one seen and the buttons are redrawn only when
            // it changes.
            mOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL){
                @Override
                public void onOrientationChanged(int orientation)
                {
                    try {
                        // Resources are read only while the fragment is attached, because a
                        // detached fragment cannot supply them.
                        if (isAdded()) {
                            int currentOrientation = getResources().getConfiguration().orientation;
                            if (lastOrientation != currentOrientation) {

                                Log.d(TAG, "Orientation changed to: " + currentOrientation + ", used to be: " + lastOrientation);

                                lastOrientation = currentOrientation;
                                if (muteButtonIMR != null && muteButtonSIP != null) {
                                    redrawMuteIcons(muteButtonIMR, Model.imrMuted, currentOrientation, getActivity().getResources().getString(R.string.imr));
                                    redrawMuteIcons(muteButtonSIP, Model.sipMuted, currentOrientation, getActivity().getResources().getString(R.string.sip));

                                }
                                if (loginButton != null) {
                                    updateLoginButton(currentOrientation);
                                }
                            }

                        }
                    } catch (Exception e){
                        // Failures during a redraw are only printed, so one bad event does not
                        // stop later ones.
                        e.printStackTrace();
                    }
                }
            };

            mOrientationEventListener.enable();

            // The initial draw uses the orientation current when the view is built;
            // showHideMuteButtons runs first so visibility is set before the icons.
            int orientation = getActivity().getResources().getConfiguration().orientation;
            showHideMuteButtons();
            redrawMuteIcons(muteButtonSIP, Model.sipMuted, orientation, getActivity().getResources().getString(R.string.sip));
            redrawMuteIcons(muteButtonIMR, Model.imrMuted, orientation, getActivity().getResources().getString(R.string.imr));

            loginButton.setOnClickListener(view -> {
                // The same driver-state test as updateLoginButton decides whether a tap logs in or
                // out.
                if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                    _callback.onLoginSelected();
                } else {
                    _callback.onLogoutSelected();
                }
            });

            muteButtonIMR.setOnClickListener(view -> {
                // The activity performs the mute or unmute; the redraw then reads Model.imrMuted,
                // so the icon shows whatever state the callback left there.
                if (!Model.imrMuted) {
                    _callback.muteIMR();
                } else {
                    _callback.unmuteIMR();
                }
                int currentOrientation = getActivity().getResources().getConfiguration().orientation;
                redrawMuteIcons(muteButtonIMR, Model.imrMuted, currentOrientation, getActivity().getResources().getString(R.string.imr));
            });

            muteButtonSIP.setOnClickListener(view -> {
                // The same pattern for SIP: the callback acts, then Model.sipMuted drives the
                // redraw.
                if (!Model.sipMuted) {
                    _callback.muteSIP();
                } else {
                    _callback.unmuteSIP();
                }
                int currentOrientation = getActivity().getResources().getConfiguration().orientation;
                redrawMuteIcons(muteButtonSIP, Model.sipMuted, currentOrientation, getActivity().getResources().getString(R.string.sip));
            });

            menuLastOrders.setOnClickListener(view -> {
                _callback.openLastOrdersDialog();
            });

            // With theme change disabled, the theme button gets no listener and taps on it do
            // nothing.
            if (NetCabSettings.getEnableThemeChange()) {
                menuChangeTheme.setOnClickListener(view -> {
                    _callback.switchApplicationTheme();
                });
            }

            menuCallHistory.setOnClickListener(view -> {
                _callback.openCallHistroyDialog();
            });

            menuPhoneBook.setOnClickListener(v1 -> _callback.openContactList());

            // Sets the login icon and text for the driver state and may hide the mute buttons
            // again if the driver is logged out.
            updateLoginButton(orientation);

            // Any theme other than 0 switches the three text buttons to white text.
            if (AndroidTaxiActivity.getAppTheme() != 0) {
                loginButton.setTextColor(getResources().getColor(R.color.white));
                muteButtonIMR.setTextColor(getResources().getColor(R.color.white));
                muteButtonSIP.setTextColor(getResources().getColor(R.color.white));
            }

            return v;
        }

        @Override
        public void onDestroyView()
        {
            // Disabling stops sensor callbacks once the view is gone; nulling the field keeps
            // onAttach from re-enabling a listener whose views are dead.
            if (mOrientationEventListener != null) {
                mOrientationEventListener.disable();
                mOrientationEventListener = null;
            }
            super.onDestroyView();
        }

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            try
            {
                // The host activity must implement the interface; otherwise attaching fails with a
                // ClassCastException naming the activity.
                _callback = (ActionBarFragmentInterface) activity;
                if (mOrientationEventListener != null) {
                    // Re-enables a listener that still exists when the fragment is attached again.
                    mOrientationEventListener.enable();
                }
            }
            catch (ClassCastException ex)
            {
                throw new ClassCastException(activity.toString() + " must implement ActionBarFragmentInterface");
            }
        }

        public void updateLoginButton(int orientation) {
            try {
                // Logged out or unavailable shows the login icon and text and hides both mute
                // buttons; any other state shows logout and lets showHideMuteButtons decide mute
                // visibility.
                if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                    if (loginButton != null) {
                        loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_icon_small, 0, 0, 0);
                        loginButton.setText(R.string.loginText);
                    }
                    if (muteButtonIMR != null) {
                        muteButtonIMR.setVisibility(View.GONE);
                    }
                    if (muteButtonSIP != null) {
                        muteButtonSIP.setVisibility(View.GONE);
                    }
                } else {
                    if (loginButton != null) {
                        loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logout_icon, 0, 0, 0);
                        // 1 is the portrait orientation, where the shorter logout label is used.
                        if (orientation == 1) {
                            loginButton.setText(R.string.logoutTextShort);
                        } else {
                            loginButton.setText(R.string.logoutText);
                        }
                    }
                    showHideMuteButtons();
                }
            } catch (Exception e)
            {
                // Errors are printed and swallowed, leaving the buttons as they were.
                e.printStackTrace();
            }
        }

        private void showHideMuteButtons() {
            // Mute buttons appear only while the fragment is attached and the mute-button setting
            // is on, each also needing its feature (IMR or SIP client) enabled. A button whose
            // feature is off keeps its current visibility; when the outer test fails, both are
            // hidden.
            if (isAdded() && NetCabSettings.getMuteButtonVisible()) {
                if (NetCabSettings.getEnableImr()) {
                    if (muteButtonIMR != null) {
                        muteButtonIMR.setVisibility(View.VISIBLE);
                    }
                }
                if (NetCabSettings.getEnableSipClient()) {
                    if (muteButtonSIP != null) {
                        muteButtonSIP.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (muteButtonIMR != null) {
                    muteButtonIMR.setVisibility(View.GONE);
                }
                if (muteButtonSIP != null) {
                    muteButtonSIP.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Chooses the volume-off icon when muted and volume-up otherwise; in portrait, the icon is
         * scaled and the label shortened, and in other orientations the full icon and the given
         * text are set.
         */
        private void redrawMuteIcons(Button button, boolean isMuted, int orientation, String text) {
            Drawable d1 = getResources().getDrawable(R.drawable.ic_volume_up_black_png);
            Drawable d2= getResources().getDrawable(R.drawable.ic_volume_off_black_png);

            if (isMuted) {
                if (d2 != null && orientation == 1) {
                    d2.setBounds(0, 0, d2.getIntrinsicWidth(), d2.getIntrinsicHeight());
                    Drawable f = new ScaleDrawable(d2, 0, 1, 1);
                    // With a scale of 1 and level 7500 of 10000, ScaleDrawable draws the icon at
                    // about three quarters of its size while keeping the original bounds.
                    f.setLevel(7500);
                    button.setCompoundDrawablesWithIntrinsicBounds(f, null, null, null);
                    // The short label is the first three characters of the button's current text,
                    // not of the text parameter.
                    button.setText(button.getText().toString().substring(0, 3));
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(d2, null, null, null);
                    button.setText(text);
                }

            } else {
                if (d1 != null  && orientation == 1) {
                    d1.setBounds(0, 0, d1.getIntrinsicWidth(), d1.getIntrinsicHeight());
                    Drawable f = new ScaleDrawable(d1, 0, 1, 1);
                    f.setLevel(7500);
                    button.setCompoundDrawablesWithIntrinsicBounds(f, null, null, null);
                    button.setText(button.getText().toString().substring(0, 3));
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(d1, null, null, null);
                    button.setText(text);
                }

            }
        }
    }

/*
 * Builds the top action bar with SOS, driver list, master, PTT and add-job buttons, and passes
 * presses to the host activity through ActionBarFragmentInterface, which onAttach requires the
 * activity to implement. Each handler first checks the driver state in Model, so presses do
 * nothing while the driver is logged out or unavailable. Outside code pushes status back in
 * through the public setters, which recolour and relabel the buttons. setPttButtonColor also
 * stores the SOS status that the SOS touch handler reads later. The SOS button's behaviour depends
 * on panicState, set through panicState(int), and on the static sosSound flag, which keeps the
 * alert from replaying until the alarm is cleared.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.Driver;
import android.taxi.model.Model;
import android.taxi.model.Model.DriverState;
import android.taxi.model.Model.UnitState;
import android.taxi.service.NetCabService;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class FragmentActionBarTop extends Fragment {

    private static final String TAG = "FragmentActionBarTop";

    // Action bar button callback
    private ActionBarFragmentInterface _callback;

    private Button actionBarSos;
    private Button actionBardriverList;
    private Button actionBarMaster;
    private Button actionBarPtt;
    ImageButton actionBarAddJob;

    int imrStatusThis = 0;
    /**
     * Holds the last sos_status passed to setPttButtonColor; a release on the SOS button sends
     * panicButtonAction(0) only while this is 0, and setLoggedOut passes it back in unchanged.
     */
    int sosStatusThis = 0;

    /**
     * The code acts on 1 and 2 and starts at 2; in state 2 a release requests panic 0, and in
     * state 1 it requests panic 1 unless this unit already has an alarm.
     */
    private int panicState = 2;
    /**
     * Static, so every instance of this fragment shares it; it is true from the moment an SOS
     * alert is played until the SOS state is reset, so playSosAlert runs at most once per alarm.
     */
    private static boolean sosSound = false;

    /**
     * The host activity must implement this, otherwise onAttach throws a ClassCastException.
     */
    public interface ActionBarFragmentInterface {
        void onLoginSelected();
        void onLogoutSelected();
        void onAddJobSelected();
        void pttButtonAction(boolean pressedDown);
        void panicButtonAction(int state);
        void requestMasterSelected();
        void openCallHistroyDialog();
        void openLastOrdersDialog();
        void openContactList();
        void switchApplicationTheme();

        void showDriverInfo();
        void playSosAlert();

        void muteIMR();
        void unmuteIMR();
        void muteSIP();
        void unmuteSIP();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mobile_call_center_action_bar, container, false);

        // Get the button references
        actionBarSos = (Button) view.findViewById(R.id.action_bar_sos);
        actionBardriverList = (Button) view.findViewById(R.id.action_bar_driver_list);
        actionBarMaster = (Button) view.findViewById(R.id.action_bar_master);
        actionBarPtt = (Button) view.findViewById(R.id.action_bar_ptt);
        actionBarAddJob = (ImageButton) view.findViewById(R.id.action_bar_add_job);

        // listen for SOS touch
        actionBarSos.setOnTouchListener( (v, event) -> {
            // only use when logged in
            if(((Model.getDriverState() != DriverState.LoggedOut))
                    && (Model.getDriverState() != DriverState.Unavailable)
                    && !Model.imrMuted
            ){

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Action was DOWN");
                        // The pressed grey look is shown only in idle state 2; in state 1 the
                        // button is already red.
                        if(panicState == 2)
                            actionBarSos.setBackgroundResource(R.drawable.button_grey_pressed);
                        return true;

                    case MotionEvent.ACTION_UP:
                        boolean check = true;
                        if(panicState == 2) {
                            if(sosStatusThis == 0)
                                _callback.panicButtonAction(0);
                            // The button turns red after release in state 2 even when
                            // sosStatusThis is not 0 and no request was sent.
                            actionBarSos.setBackgroundResource(R.drawable.button_red);

                        }
                        else if(panicState == 1) {
                            // only raise the alarm if this unit has none active yet
                            for (Driver item : Model.drivers) {
                                // The driver's unit id is turned into a String before comparing,
                                // e.g. unit 42 becomes "42", which must equal Model.getUnitId()
                                // for the alarm to count as this unit's own.
                                if (item.getAlarm() && (("" + item.getUnitId()).equals(Model.getUnitId()))) {
                                    check = false;
                                }
                            }
                            if (check)
                                _callback.panicButtonAction(1);
                            return true;
                        }
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        return true;
                }

                return true;
            } else {
                return false;
            }
        });

        // listen for driver list click
        actionBardriverList.setOnClickListener(v -> {
            // only use when logged in
            if((Model.getDriverState() != DriverState.LoggedOut) && (Model.getDriverState() != DriverState.Unavailable))
                _callback.showDriverInfo();
        });

        // listen for request master click
        actionBarMaster.setOnClickListener(v -> {
            // only use when logged in
            if(   (Model.getDriverState() != DriverState.LoggedOut)
                    && Model.getDriverState() != DriverState.Unavailable
                    && Model.getUnitState() == UnitState.Slave )
                _callback.requestMasterSelected();
        });

        // listen for request PTT click
        actionBarPtt.setOnTouchListener((v, event) -> {
            // only use when logged in
            if((Model.getDriverState() != DriverState.LoggedOut)
                    && (Model.getDriverState() != DriverState.Unavailable)) {
                // Down starts talking and up or cancel stops it, so talking also stops when the
                // gesture is cancelled; returning false leaves the event to the button's own
                // handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _callback.pttButtonAction(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    _callback.pttButtonAction(false);
                }
            }
            return false;
        });

        // listen for request add Job click
        actionBarAddJob.setOnClickListener(v -> {
            if((Model.getDriverState() != DriverState.LoggedOut)
                    && (Model.getDriverState() != DriverState.Unavailable)) {
                _callback.onAddJobSelected();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at once if the activity lacks the interface, and the error is
            // rethrown with the activity's name.
            _callback = (ActionBarFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActionBarFragmentInterface");
        }
    }

    /*
     * Methods to set updated information
     */
    public void setMasterId(String masterId) {
        try {
            // getResources throws IllegalStateException when the fragment is not attached, so the
            // label is only set while added, and the catch covers a detach between the check and
            // the call.
            if(isAdded()) {
                if (masterId == null) {
                    // Portrait uses the short label string; a null id shows the label alone.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        actionBarMaster.setText(getResources().getString(R.string.action_bar_master_btn_short));
                    else
                        actionBarMaster.setText(getResources().getString(R.string.action_bar_master_btn));
                }else{
                    // trim drops the newline when the id is empty, e.g. "" gives just the label,
                    // which is what setLoggedOut and setDisconnected rely on.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn_short)+"\n"+masterId).trim());
                    else
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn)+"\n"+masterId).trim());


                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn_short)+"\n"+masterId).trim());
                    else
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn)+"\n"+masterId).trim());

                }
                // The colour is refreshed on every label change, because it depends on the Model
                // state as well as the id.
                setMasterButtonColor();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setDriverListButtonTitle(String title, int activeUnits) {
        try {
            if(isAdded()) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // A negative count hides the number, e.g. ("Units", 3) shows "Units\n3" while
                    // ("Units", -1) shows "Units".
                    if (activeUnits >= 0) {
                        actionBardriverList.setText(title + "\n" + activeUnits);
                    } else {
                        actionBardriverList.setText(title);
                    }
                } else {
                    if (activeUnits >= 0) {
                        actionBardriverList.setText(title + "\n" + activeUnits);
                    } else {
                        actionBardriverList.setText(title);
                    }
                }

                // A null or empty title overrides the text just set with the default label and a
                // grey background; any other title turns the button yellow.
                if(title != null && title.length() > 0) {
                    actionBardriverList.setBackgroundResource(R.drawable.button_yellow);
                } else {
                    actionBardriverList.setBackgroundResource(R.drawable.button_grey);
                    actionBardriverList.setText(getResources().getString(R.string.action_bar_driver_list_btn));
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setPttButtonColor(int event_status, Integer sos_status) {
        try {
            if (actionBarPtt != null) {
                // 1 shows green, 2 yellow, 3 blue and 0 red; any other value, such as the -1 sent
                // by setLoggedOut, shows grey.
                switch (event_status) {
                case 1:
                    actionBarPtt.setBackgroundResource(R.drawable.button_green);
                    break;

                case 3:
                    actionBarPtt.setBackgroundResource(R.drawable.button_blue);
                    break;

                case 2:
                    actionBarPtt.setBackgroundResource(R.drawable.button_yellow);

                    break;

                case 0:
                    actionBarPtt.setBackgroundResource(R.drawable.button_red);
                    break;

                default:
                    actionBarPtt.setBackgroundResource(R.drawable.button_grey);
                    break;
                }
            }
        } catch(NullPointerException npe) {
            npe.printStackTrace();
        }

        // This runs outside the null check, so the statuses are recorded even before the view
        // exists.
        setImrStatus(event_status, sos_status);
    }

    private void setImrStatus(int status, Integer sos_status) {
        // The statuses are stored before the view null check, so the SOS touch handler sees the
        // latest values once the view is created.
        imrStatusThis = status;
        sosStatusThis = sos_status;

        if(actionBarSos == null) {
            return;
        }

        // A 0 clears the SOS button only when no local panic is active, so a panic raised here
        // stays red; values other than 0 and 1 leave the button as it is.
        if(sos_status == 0 && panicState != 1) {
            actionBarSos.setBackgroundResource(R.drawable.button_grey);
            if(sosSound){
                sosSound = false;
            }
            actionBarSos.setText("SOS");
        }
        else if(sos_status == 1) {
            actionBarSos.setBackgroundResource(R.drawable.button_red);
            boolean check = true;
            // The alert plays only on the first status 1 after a reset, and only when no driver in
            // Model.drivers with this unit's id already has an alarm.
            if(!sosSound) {
                sosSound = true;
                for (Driver item : Model.drivers) {
                    if (item.getAlarm() && (("" + item.getUnitId()).equals(Model.getUnitId()))) {
                        check = false;
                    }
                }

                if (check)
                    _callback.playSosAlert();
            }
            // Shows the SOS sender's name and clears the PTT label.
            actionBarSos.setText("SOS\n"+ NetCabService.usernameSos);
            setImrUser("");
        }
    }

    public void setMasterButtonColor() {
        try {
            // Grey while logged out or unavailable, green as master, and as slave yellow with a
            // known master id or red without one; any other unit state leaves the colour
            // unchanged.
            if(    (Model.getDriverState() == DriverState.LoggedOut)
                    || Model.getDriverState() == DriverState.Unavailable) {
                actionBarMaster.setBackgroundResource(R.drawable.button_grey);
            } else if(Model.getUnitState() == UnitState.Master) {
                actionBarMaster.setBackgroundResource(R.drawable.button_green);
            } else if(Model.getUnitState() == UnitState.Slave) {
                if(Model.getMasterId() != null && Model.getMasterId().length() > 0) {
                    actionBarMaster.setBackgroundResource(R.drawable.button_yellow);
                } else {
                    actionBarMaster.setBackgroundResource(R.drawable.button_red);
                }
            }
        } catch(NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public void panicState(int state) {
        // The state is stored first, so the touch handler uses it even when the view work below
        // fails; values other than 1 and 2 are only stored.
        panicState = state;
        boolean check;
        switch (state) {
            case 1:
                try {
                actionBarSos.setBackgroundResource(R.drawable.button_red);
                check = true;
                if(!sosSound) {
                    sosSound = true;
                    for (Driver item : Model.drivers) {
                        if (item.getAlarm() && ((""+item.getUnitId()).equals(Model.getUnitId()))) {
                            check = false;
                        }
                    }

                    if(check)
                        _callback.playSosAlert();
                }

                // The label takes the unit id of the first driver in Model.drivers that has an
                // alarm; the return leaves the method, so break is only reached when no driver has
                // one.
                for (Driver item : Model.drivers) {
                    if (item.getAlarm()) {
                        actionBarSos.setText("SOS\n"+item.getUnitId());
                        return;
                    }
                }

            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
                break;

            case 2:
                try{
                    // Resets the SOS button to idle, clears sosSound so the next alarm plays
                    // again, and returns PTT to its plain green state.
                    actionBarSos.setBackgroundResource(R.drawable.button_grey);
                    if(sosSound){
                        sosSound = false;
                    }

                    actionBarSos.setText("SOS");
                    setImrUser("");
                    actionBarPtt.setBackgroundResource(R.drawable.button_green);

                } catch(NullPointerException npe) {
                    npe.printStackTrace();
                }
                break;
        }
    }

    public void setImrUser(String rid) {
        if(actionBarPtt != null) {
            // rid must not be null because length is called on it; an empty string shows plain
            // "PTT".
            if(rid.length() > 0) {
                actionBarPtt.setText("PTT" + "\n" + rid);
            } else {
                actionBarPtt.setText("PTT");
            }
        }
    }

    public void setLoggedOut() {
        // in case logged out clear all
        setMasterId("");
        // -1 makes the PTT button grey, and the stored SOS status is applied again so an active
        // SOS stays visible.
        setPttButtonColor(-1, sosStatusThis);
        setImrUser("");
        setDriverListButtonTitle("", -1);
    }

    public void setDisconnected() {
        // in case disconnected clear all
        setMasterId("");
        setImrUser("");
        setDriverListButtonTitle("", -1);
    }
}

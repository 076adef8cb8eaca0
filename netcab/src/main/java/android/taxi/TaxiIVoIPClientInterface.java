package android.taxi;

import android.taxi.service.NetCabService;

import com.galdavex.ivoip.client.IVoIPClient;

/**
 * This interface handles state changes and updates.
 */
public class TaxiIVoIPClientInterface implements IVoIPClient.IVoIPClientInterface {

    private NetCabService parent;

    public TaxiIVoIPClientInterface(NetCabService source){
        parent = source;
    }

    /**
     * Notifies the interface when the
     * connection state changes
     *
     * @param state The new state according to IVoIPClient
     */
    @Override
    public void connectionStateChange(final int state) {
        // Every callback is posted to parent.iVoIPHandler, so updateImrStatus and updateSosStatus
        // run on that handler's thread, not the client's. parent.iVoIPHandler must exist before
        // the first callback.
        parent.iVoIPHandler.post(() -> {
            // Only state 3 maps to status 1; any other state, including unknown ones, maps to 0.
            if(state == 3)
                parent.updateImrStatus(1, "");
            else
                parent.updateImrStatus(0, "");
        });
    }

    /**
     * Notifies the interface when a user starts
     * or stops talking
     *
     * @param user The id of the talking user
     * @param username The name of the talking user
     */
    @Override
    public void pttUpdate(final int user, final String username) {
        parent.iVoIPHandler.post(() -> {
            // A negative user id gives status 1, the same as state 3 above. A user equal to our
            // own id gives 3, and any other user gives 2.
            if(user < 0)
                parent.updateImrStatus(1, "");
            else {
                if(parent.iVoIPClient.getCurrentUserId() == user)
                    parent.updateImrStatus(3, username);
                else
                    parent.updateImrStatus(2, username);
            }
        });
    }

    /**
     * Notifies the interface when a user
     * sends an SOS
     *
     * @param user The id of the SOS user
     * @param username The name of the SOS user
     */
    @Override
    public void sosUpdate(final int user, final String username) {
        parent.iVoIPHandler.post(()-> {
            parent.updateSosStatus(user, username);
        });
    }
}

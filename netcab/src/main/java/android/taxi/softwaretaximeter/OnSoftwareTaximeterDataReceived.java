package android.taxi.softwaretaximeter;

import android.taxi.db.entity.SoftwareTaximeterTargetData;

/**
 * The callback function that will be called after receiving data from client.
 */

public interface OnSoftwareTaximeterDataReceived {

    /**
     * Receives the data that came from the client for its target.
     */
    void onDataForTarget(SoftwareTaximeterTargetData softwareTaximeterTargetData);
}

package android.taxi.softwaretaximeter;

import android.taxi.db.entity.SoftwareTaximeterTargetData;

/**
 * An interface for passing data received from a connected software taximeter on to the server.
 */
public interface ISoftwareTaximeter {

    /** Takes the SoftwareTaximeterTargetData structure and distributes it to the server.
     * @param softwareTaximeterTargetData the data that is sent to the server
     * */
    void sendSoftwareTaximeterTargetDataToServer(SoftwareTaximeterTargetData softwareTaximeterTargetData);
}

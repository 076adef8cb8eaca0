/*
 * Declares the callbacks an implementing class must provide: showing, updating or clearing the map
 * destination, showing target and stand details, keeping the auction dialog open, and handling
 * reservation cancellations and intervention choices.
 */
package android.taxi;

import android.taxi.util.GoogleMapHandler;

import com.google.android.gms.maps.model.LatLng;

public interface ActivityInterface {

    public void  updateDestinationOnGoogleMap(LatLng target, GoogleMapHandler.GoogleMapType type);
    public void  clearGoogleMap();
    public void  showGoogleMap();
    public void setKeepAuctionDialogOpen(boolean keepOpen);
    public void showTargetInformation(Target t);
    public void showStandInfoDialog();
    public void onCancelCustomerInReservationSelected(String customerGSMNo);
    public void onInterventionSelected(final int interventionId);
}

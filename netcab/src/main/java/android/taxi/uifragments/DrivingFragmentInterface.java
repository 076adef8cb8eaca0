/*
 * Declares the driving-screen actions a listener must handle, such as changing the tariff, zone
 * signup, fare report and ending a ride.
 */
package android.taxi.uifragments;

public interface DrivingFragmentInterface {

    void onDrivingScreenSelected();
    void onTimeEstimationSelected();
    void onZoneSignupSelected();
    void onChangeTariff();
    void onDrivingFareReport();
    void onFixedPriceRoute();
    void onAddressSignupSelected();
    void onOrderNewCab();
    void onEndRide();

}

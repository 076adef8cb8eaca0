package android.taxi.uifragments;

/**
 * Callbacks of the available screen to its host activity.
 */
public interface AvailableFragmentInterface {
    void onOrderNewCab();
    void onStartPause();
    void onLogoutSelected();
    void onStreetPickupMultipleCustomers();
    void onRequestStreetPickup();
    void showStandRegisterPopup(boolean isRequired);
    void registerToCurrentStand();
}

package android.taxi.dialog;

/**
 * Called when the driver picks a tab of the last orders: "ONLY_MINE", "ALL", "TAXI_BLOK" or "E-PAY".
 */
public interface LastOrdersInterface {
    void onTabChanged(String tab);
}

package android.taxi.taxilibrary;

/**
 * Plain holder pairing a unit id with its stand order and status flag.
 */
public class StandUnitOrder {
    public String UnitId;
    public boolean NoCustomerStatus;
    public int StandOrder;
}

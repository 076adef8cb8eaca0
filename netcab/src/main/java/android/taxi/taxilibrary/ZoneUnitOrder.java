/*
 * Plain data holder pairing a unit id with its zone order and a no-customer flag.
 */
package android.taxi.taxilibrary;

public class ZoneUnitOrder {
    public String UnitId;
    public boolean NoCustomerStatus;
    public int ZoneOrder;
}

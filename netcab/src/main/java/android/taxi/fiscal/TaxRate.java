package android.taxi.fiscal;

/**
 * A tax rate of the fiscal register's tax-rate list.
 */
public class TaxRate {
}

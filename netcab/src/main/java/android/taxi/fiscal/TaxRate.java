package android.taxi.fiscal;

import java.math.BigDecimal;

/**
 * A tax rate of the fiscal register's tax-rate list.
 */
public class TaxRate {
    public int IdTaxRate;
    public BigDecimal TaxRateValue;
    public boolean IsDefault;
}

package android.taxi.fiscal;

import java.math.BigDecimal;

/**
 * The sums of one tax rate on an invoice: the taxable base and the tax on it.
 */
public class Tax {
    public BigDecimal TaxableAmount = BigDecimal.ZERO;
    public BigDecimal TaxAmount = BigDecimal.ZERO;
}

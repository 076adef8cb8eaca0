package android.taxi.fiscal;

import java.math.BigDecimal;

/**
 * A product of the fiscal register's product list.
 */
public class Product {
    public int idProduct;
    public String productTitle;
    public BigDecimal price;
}

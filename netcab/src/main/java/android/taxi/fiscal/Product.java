package android.taxi.fiscal;

/**
 * A product of the fiscal register's product list.
 */
public class Product {
}

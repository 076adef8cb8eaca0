/*
 * Voucher record read from JSON by Gson, with plain getters and setters over private fields.
 */
package android.taxi.model;

import com.google.gson.Gson;

public class Voucher {

    /**
     * Gson fills private fields directly, so the JSON keys must match these field names, not the
     * accessor names.
     */
    private int Id;
    private String VoucherCode;
    private boolean IsActive;
    /**
     * A discount is held both as a value and as an integer percentage; Type stays an unconverted
     * int.
     */
    private double DiscountValue;
    private int DiscountPercentage;
    private int Type;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getVoucherCode() {
        return VoucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        VoucherCode = voucherCode;
    }

    public boolean isActive() {
        return IsActive;
    }

    public void setActive(boolean active) {
        IsActive = active;
    }

    public double getDiscountValue() {
        return DiscountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.DiscountValue = discountValue;
    }

    public int getDiscountPercentage() {
        return DiscountPercentage;
    }

    public void setDiscountPercentage(int DiscountPercentage) {
        this.DiscountPercentage = DiscountPercentage;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        this.Type = type;
    }

    /**
     * Malformed JSON makes Gson throw; nothing here catches it, so the exception reaches the
     * caller.
     */
    public static Voucher deserializeToVoucher(String serializedVoucher) {
        Gson gson = new Gson();
        Voucher voucher = gson.fromJson(serializedVoucher, Voucher.class);
        return voucher;
    }
}

package android.taxi.fiscal;

import android.content.Context;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The invoice's protection code (ZOI) and the text of its QR code, by the tax authority's rule.
 */
public class Zoi {

    /**
     * The MD5 hex (32 characters) of the register's SHA256withRSA signature over tax number,
     * issue time (dd.MM.yyyy HH:mm:ss), invoice number, premise, device and value with two
     * decimals; null when signing fails.
     */
    public static String zoiString(Invoice inv, Context context, FiscalRegister fr) {
        String text = fr.LegalEntityVATNumber
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(inv.issueDateTime.getTime())
                + inv.invoiceNumber
                + fr.BusinessPremiseID
                + fr.ElectronicDeviceID
                + inv.value.setScale(2, RoundingMode.HALF_UP).toPlainString();
        byte[] signature = SignMessage.signString(text, context, fr);
        if (signature == null)
            return null;
        try {
            String digest = new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature)).toString(16);
            return String.format(Locale.US, "%32s", digest).replace(' ', '0');
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 60 digits: the ZOI as a decimal number of 39 digits, the tax number (8), the issue time
     * (yyMMddHHmmss) and a check digit, the sum of the 59 digits before it modulo 10.
     */
    public static String generateQRcodeString(String zoi, FiscalRegister fr, Invoice inv) {
        if (zoi == null)
            return null;
        String digits = String.format(Locale.US, "%39s", new BigInteger(zoi, 16).toString()).replace(' ', '0')
                + fr.LegalEntityVATNumber
                + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(inv.issueDateTime.getTime());
        int sum = 0;
        for (int i = 0; i < digits.length(); i++)
            sum += Character.digit(digits.charAt(i), 10);
        return digits + (sum % 10);
    }
}

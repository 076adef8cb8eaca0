/*
 * Computes and stores an invoice's ZOI. It joins the tax id, timestamp, invoice number, cab id,
 * device id and total into one phrase. The phrase is signed with SHA256withRSA using the
 * Authenticator singleton's private key. The MD5 hex of that signature is set on the invoice, and
 * the invoice is saved.
 */
package at.hale.fiscalslovenia.tax;

import android.content.Context;
import android.text.TextUtils;

import at.hale.fiscalslovenia.Metadata;
import at.hale.fiscalslovenia.R;
import at.hale.fiscalslovenia.db.Invoice;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ZoiCalculator {

	/**
	 * Holds 32 zeros, the length of an MD5 digest in hex.
	 */
	private static final String ZERO_PAD = "00000000000000000000000000000000";

	private static String md5hex(byte[] buffer) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.update(buffer);
		// BigInteger with signum 1 stays non-negative but drops leading zero digits. For example,
		// a 30-digit result has 32 zeros prepended, and substring(30) keeps the last 32
		// characters, which restores the two leading zeros.
		String digest = new BigInteger(1, messageDigest.digest()).toString(16);
		digest = (ZERO_PAD + digest).substring(digest.length());
		return digest;
	}

	/**
	 * @param invoice the invoice object that will get initialized with its ZOI
	 * @throws CertificateException if something went wrong while generating the ZOI
	 */
	public static void stamp(Invoice invoice) throws CertificateException {
		// An already stamped invoice returns early, so its stored ZOI is not recomputed.
		if (!TextUtils.isEmpty(invoice.getZoi())) {
			return;
		}
		// Without a cab id or device id the phrase cannot be built, so the method returns silently
		// and leaves the ZOI unset.
		if (TextUtils.isEmpty(invoice.getCabId())) {
			return;
		}
		if (TextUtils.isEmpty(invoice.getDeviceId())) {
			return;
		}
		Context context = invoice.getContext();
		// Uses an English-locale decimal point, no grouping and exactly two decimals. For example,
		// a total of 1234.5 becomes "1234.50".
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
		numberFormat.setGroupingUsed(false);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
		String signPhrase = Metadata.getInstance(context).getTaxId() +
				new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMAN).format(invoice.getTimestamp().getTime()) +
				String.valueOf(invoice.getNumber()) +
				invoice.getCabId() +
				invoice.getDeviceId() +
				numberFormat.format(invoice.getTotal());
		String zoi;
		try {
			// getPrivateKey loads the user certificate on first use and may itself throw
			// CertificateException.
			PrivateKey key = Authenticator.getInstance(context).getPrivateKey();

			// sign with the device's private key, the ZOI is the MD5 hex of the signature
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			// getBytes uses the platform default charset.
			signature.update(signPhrase.getBytes());
			byte[] signed = signature.sign();
			zoi = md5hex(signed);
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(context.getString(R.string.A_needed_encryption_algorithm_is_not_available_), e);
		} catch (SignatureException | InvalidKeyException e) {
			throw new CertificateException(context.getString(R.string.Your_certificate_could_not_be_loaded_), e);
		}

		// persist
		invoice
				.setZoi(zoi)
				.save();
	}

}

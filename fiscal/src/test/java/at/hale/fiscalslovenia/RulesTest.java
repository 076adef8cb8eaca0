package at.hale.fiscalslovenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.models.ShiftSums;
import at.hale.fiscalslovenia.tax.Authenticator;
import at.hale.fiscalslovenia.tax.ZoiCalculator;
import at.hale.toolkit.Trip;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

/**
 * The rules the jobs rest on: the protection code and QR code of an invoice, invoice numbers and
 * sums.
 */
public class RulesTest extends AppTest {

	/**
	 * Invoices are numbered on from the newest one, so each is made a moment after the last.
	 */
	private Invoice trip(int number, double fare, double extras) {
		pause();
		return new Invoice(Invoices.getInstance(app), new Trip(number, new GregorianCalendar(), new GregorianCalendar(),
				1000, 1012.5, 500, fare, extras, 0, true, false, false, false), null).save();
	}

	/**
	 * ZOI = MD5 (hex) of the RSA-SHA256 signature of tax number, issue time (dd.MM.yyyy HH:mm:ss),
	 * invoice number, premise, device and amount (two decimals, point).
	 */
	@Test
	public void protectionCodeSignsTheInvoiceDataAndQrCodeCarriesIt() throws Exception {
		configure();
		login("Ana");
		Invoice invoice = trip(6, 1234.5, 2);

		ZoiCalculator.stamp(invoice);

		KeyStore company = KeyStore.getInstance("PKCS12");
		company.load(resource("furs/client.p12"), "company".toCharArray());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey) company.getKey("company", "company".toCharArray()));
		signature.update((TAX_ID + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(invoice.getTimestamp().getTime())
				+ "1" + CAB_ID + DEVICE_ID + "1236.50").getBytes(StandardCharsets.UTF_8));
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature.sign())));
		assertEquals(md5, invoice.getZoi());
		assertEquals(md5, Invoices.getInstance(app).get(invoice.getId()).getZoi());

		// 39 digits of the ZOI, tax number, yyMMddHHmmss, and a check digit: the digit sum mod 10
		String qr = invoice.getQrCodeContent();
		assertEquals(60, qr.length());
		assertEquals(String.format("%039d", new BigInteger(md5, 16)), qr.substring(0, 39));
		assertEquals(String.valueOf(TAX_ID), qr.substring(39, 47));
		assertEquals(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(invoice.getTimestamp().getTime()), qr.substring(47, 59));
		int sum = 0;
		for (char digit : qr.substring(0, 59).toCharArray()) sum += digit - '0';
		assertEquals(sum % 10, qr.charAt(59) - '0');
	}

	/**
	 * A tax-authority certificate the app should carry is missing (those of the test environment
	 * are not bundled here): that is a certificate error with its message, as the callers expect.
	 */
	@Test
	public void missingServerCertificateIsACertificateError() {
		try {
			Authenticator.getInstance(app).getServerPublicKeys("testing");
			fail("no certificate error");
		} catch (CertificateException e) {
			assertEquals(app.getString(R.string.A_certificate_contained_in_the_app_could_not_be_loaded_), e.getMessage());
		}
	}

	@Test
	public void invoicesAreNumberedPerCabAndDeviceAndCancellationsMirrorThem() throws Exception {
		configure();
		login("Ana");
		Invoice first = trip(1, 20, 2).setTip(3.0).save();
		Invoice second = trip(2, 10, 0);
		assertEquals("CAB1-D1-1", first.getId());
		assertEquals("CAB1-D1-2", second.getId());
		assertEquals(2, second.getNumber());

		// VAT is contained in the total, at the configured 9.5 %
		assertEquals(25.0, first.getTotal(), 1e-9);
		assertEquals(25.0 / 1.095, first.getNetTotal(), 1e-9);
		assertEquals(25.0 - 25.0 / 1.095, first.getContainedVatAmount(), 1e-9);

		Invoice canceling = Invoice.cancel(first).save();
		first.save();
		Event.trip(first);
		Event.trip(second);
		Event.cancel(canceling);
		assertEquals("CAB1-D1-3", canceling.getId());
		assertEquals(-25.0, canceling.getTotal(), 1e-9);
		assertEquals(-first.getContainedVatAmount(), canceling.getContainedVatAmount(), 1e-9);

		// the shift's sums: the canceled trip's amounts and distance are taken back
		ShiftSums sums = new ShiftSums(EventLog.getInstance(app).getLastShift());
		assertEquals(2, sums.trips);
		assertEquals(12.5, sums.distance, 1e-9);
		assertEquals(10.0, sums.total, 1e-9);
		assertEquals(10.0, sums.fares, 1e-9);
		assertEquals(0.0, sums.tips, 1e-9);
		assertNull(Invoices.getInstance(app).get("CAB1-D1-4"));
	}
}

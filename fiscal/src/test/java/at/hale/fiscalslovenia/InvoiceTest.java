/*
 * Drives the main screen and the invoice view against the printer and tax authority server set up
 * by AppTest, checking the invoice store, the invoices the server received, the printed text and
 * the status notification. Each test configures the app and logs a driver in, then starts
 * ConnectionService and the screen through mainScreen. Signing and printing finish later in
 * callbacks, so each check of their outcome first goes through await with a condition on the
 * stored invoice or the screen.
 */
package at.hale.fiscalslovenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.hale.appcommon.Bluetooth;
import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.toolkit.HaleDevice;

import com.bixolon.printer.BixolonPrinter;
import com.google.gson.JsonObject;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 2 to 5 and 7 on the main screen: the taxi status and the trips from the taximeter, a trip
 * entered by hand, signing, printing, tips.
 */
public class InvoiceTest extends AppTest {

	/**
	 * Set by mainScreen; text, type and invoiceFragment read views from it, so they work only
	 * after mainScreen.
	 */
	private MainActivity main;

	private MainActivity mainScreen() {
		startService();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The label shows the connected text once the service reported a printer connection, so
		// later clicks find a connected printer.
		await(() -> app.getString(R.string.connected).equals(text(R.id.connection_state)));
		return main;
	}

	private String text(int id) {
		return String.valueOf(((TextView) main.findViewById(id)).getText());
	}

	private InvoiceFragment invoiceFragment() {
		return (InvoiceFragment) main.getFragmentManager().findFragmentByTag("invoice");
	}

	private void type(int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private static String euro(double amount) {
		return Formatter.currency(amount);
	}

	/**
	 * A trip of 12.5 km for 20.00 plus 2.50 extras, entered by hand.
	 */
	private InvoiceFragment tripByHand() throws Exception {
		configure();
		// With the taximeter off the service ignores trips from the printer and the form takes the
		// trip by hand.
		metadata.setTaximaterAvailable(false);
		login("Ana");
		mainScreen();
		// The fields take a decimal comma; the next test expects 12.5 km and a total of 20.00 +
		// 2.50 = 22.5.
		type(R.id.trip_distance_field, "12,5");
		type(R.id.trip_fare_field, "20,00");
		type(R.id.trip_extras_field, "2,50");
		return invoiceFragment();
	}

	@Test
	public void taxiStatusIsShownAndFinishedTripBecomesInvoice() throws Exception {
		configure();
		Driver ana = login("Ana");
		mainScreen();

		// The status first shows for hire; going to hired and back to for hire is what makes the
		// printer report the trip that the service stores as an invoice.
		await(() -> app.getString(R.string.for_hire).equals(text(R.id.taxi_status)));
		printer.device.setTaxiStatus(HaleDevice.Status.HIRED);
		await(() -> app.getString(R.string.hired).equals(text(R.id.taxi_status)));
		printer.device.setTaxiStatus(HaleDevice.Status.FOR_HIRE);

		Invoices invoices = Invoices.getInstance(app);
		await(() -> invoices.count() == 1);
		Invoice invoice = invoices.getLast(ana);
		// Invoice IDs join cab ID, device ID and number; the first one here is CAB1-D1-1.
		assertEquals(CAB_ID + "-" + DEVICE_ID + "-1", invoice.getId());
		assertEquals(6, invoice.getTrip().getNumber());
		assertEquals(ana.getId(), invoice.getDriverId());
		assertFalse(invoice.isManual());
		// tariffs are taken from the device's printout by default
		assertTrue(invoice.getPrintTariffs().startsWith("TARIFA       1\n\nSTARTNINA          \u00FD    5,00\n"));
		await(() -> app.getString(R.string._Euro, euro(invoice.getTotal())).equals(text(R.id.trip_amount)));
		// The stored trip is also logged as the last event of the current shift.
		assertEquals(EventLog.Type.TRIP, last(EventLog.getInstance(app).getLastShift()).getType());
	}

	@Test
	public void tripIsEnteredByHandWithoutTaximeter() throws Exception {
		InvoiceFragment form = tripByHand();

		assertTrue(form.invoice.isManual());
		assertEquals(12.5, form.invoice.getTrip().getDistance(), 1e-9);
		assertEquals(22.5, form.invoice.getTotal(), 1e-9);
		assertEquals(app.getString(R.string._Euro, euro(22.5)), text(R.id.trip_amount));
		// kept only once it is signed or printed
		assertFalse(form.invoice.isStored());
		assertEquals(View.GONE, main.findViewById(R.id.taxi_status).getVisibility());
	}

	@Test
	public void invoiceIsSignedWithProtectionCodeAndUniqueInvoiceId() throws Exception {
		InvoiceFragment form = tripByHand();
		String id = form.invoice.getId();

		main.findViewById(R.id.button_sign).performClick();
		// The EOR is saved in the service's callback only after the server answered, so both
		// conditions are awaited before the invoice is read.
		await(() -> taxAuthority.getInvoices().size() == 1 && Invoices.getInstance(app).get(id).getEor() != null);

		Invoice signed = Invoices.getInstance(app).get(id);
		JsonObject reported = taxAuthority.getInvoices().get(0);
		// The protection code is 32 lowercase hex digits and is sent as ProtectedID.
		assertTrue(signed.getZoi().matches("[0-9a-f]{32}"));
		assertEquals(signed.getZoi(), reported.get("ProtectedID").getAsString());
		assertEquals(signed.getEor(), reported.get("UniqueInvoiceID").getAsString());
		assertEquals(22.5, reported.get("InvoiceAmount").getAsDouble(), 1e-9);
		assertEquals(TAX_ID, reported.get("TaxNumber").getAsInt());
		// The number is reported as text; this first invoice has number 1.
		assertEquals("1", reported.getAsJsonObject("InvoiceIdentifier").get("InvoiceNumber").getAsString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_sign_check).getVisibility());
		assertEquals(EventLog.Type.TRIP, last(EventLog.getInstance(app).getLastShift()).getType());
	}

	@Test
	public void printingUnsignedInvoiceSignsItFirstAndLaterPrintoutsAreCopies() throws Exception {
		InvoiceFragment form = tripByHand();
		String id = form.invoice.getId();

		main.findViewById(R.id.button_print).performClick();
		// The first lookup can be null, as a hand-made invoice is stored only once signing starts;
		// getPrinted is set only when the printer reports the job done.
		await(() -> Invoices.getInstance(app).get(id) != null && Invoices.getInstance(app).get(id).getPrinted() != null);

		Invoice printed = Invoices.getInstance(app).get(id);
		assertNotNull(printed.getEor());
		// A first printout is no copy, so the copy count stays 0.
		assertEquals(0, printed.getCopyCount());
		assertTrue(printer.printed().contains(id));
		assertTrue(printer.printed().contains(printed.getEor()));

		// printed again from the invoice's own view, as the journal opens it: a copy
		InvoiceActivity view = Robolectric.buildActivity(InvoiceActivity.class, new android.content.Intent(app, InvoiceActivity.class)
				.putExtra(InvoiceActivity.EXTRA_INVOICE, printed)).setup().get();
		// Only output after this length is checked, so the first printout cannot satisfy the copy
		// check.
		int before = printer.printed().length();
		view.findViewById(R.id.button_print).performClick();
		await(() -> Invoices.getInstance(app).get(id).getCopyCount() == 1
				&& printer.printed().substring(before).contains(sl(R.string.Invoice_Copy, 1)));
		// A copy leaves the print time of the first printout unchanged.
		assertEquals(printed.getPrinted().getTimeInMillis(), Invoices.getInstance(app).get(id).getPrinted().getTimeInMillis());
	}

	@Test
	public void reprintWhilePrinterIsNotConnectedKeepsTheCopyCount() throws Exception {
		configure();
		login("Ana");
		// Already printed once with one copy, so a reprint would count a second copy.
		Invoice copied = new Invoice(Invoices.getInstance(app), new at.hale.toolkit.Trip(7, new GregorianCalendar(), new GregorianCalendar(),
				100, 110, 200, 18, 2, 0, true, false, false, false), null).setEor("EOR-7").setPrinted().incCopyCount().save();
		// the phone's Bluetooth is off, so the service finds no printer
		shadowOf(Bluetooth.adapter).setEnabled(false);
		// With Bluetooth off the service reports no connection and has no device to print on.
		startService();

		InvoiceActivity view = Robolectric.buildActivity(InvoiceActivity.class, new android.content.Intent(app, InvoiceActivity.class)
				.putExtra(InvoiceActivity.EXTRA_INVOICE, copied)).setup().get();
		view.findViewById(R.id.button_print).performClick();
		await(() -> view.findViewById(R.id.button_print_none).getVisibility() == View.VISIBLE);

		// The failed reprint leaves the count at 1, as the service gives up before counting a copy
		// when no printer is connected.
		assertEquals(1, Invoices.getInstance(app).get(copied.getId()).getCopyCount());
	}

	@Test
	public void invoiceIsIssuedWithProtectionCodeWhileTaxAuthorityIsUnreachable() throws Exception {
		InvoiceFragment form = tripByHand();
		String id = form.invoice.getId();
		// Stopped after the form is up, so signing fails while the printer still works.
		taxAuthority.stop();

		main.findViewById(R.id.button_print).performClick();
		await(() -> Invoices.getInstance(app).get(id) != null && Invoices.getInstance(app).get(id).getPrinted() != null);

		Invoice printed = Invoices.getInstance(app).get(id);
		// No EOR, yet the invoice is printed with its protection code.
		assertNull(printed.getEor());
		assertTrue(printed.getZoi().matches("[0-9a-f]{32}"));
		assertTrue(printer.printed().contains(printed.getZoi()));
		// The error text is formatted with an empty message so the check does not depend on the
		// failure's wording.
		assertTrue(notification().contains(app.getString(R.string.Server_, app.getString(R.string.Error_, ""))));
	}

	@Test
	public void printerOutOfPaperFailsThePrintout() throws Exception {
		InvoiceFragment form = tripByHand();
		Invoice invoice = form.invoice;
		// The invoice is still signed, but the printout fails and the notification shows the paper
		// problem.
		printer.device.setOutOfPaper(true);

		main.findViewById(R.id.button_print).performClick();
		await(() -> main.findViewById(R.id.button_print_none).getVisibility() == View.VISIBLE
				&& notification().contains(app.getString(R.string.The_printer_ran_out_of_paper_Please_refill_)));

		assertNotNull(Invoices.getInstance(app).get(invoice.getId()).getEor());
		assertNull(Invoices.getInstance(app).get(invoice.getId()).getPrinted());
	}

	private String notification() {
		android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Returns "" when there is no notification yet, so await conditions can call it from the
		// start.
		return shadowOf(manager).getAllNotifications().isEmpty() ? ""
				: String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text"));
	}

	@Test
	public void bixolonPrinterPrintsReceipt() throws Exception {
		configure();
		// With the Bixolon type the service prints through BixPrinter and treats a sent printout
		// as done at once, without waiting for a job report.
		metadata.setTpd("00:19:01:00:00:01", "SPP-R200III", "BIXOLON").setTaximaterAvailable(false);
		login("Ana");
		mainScreen();
		type(R.id.trip_fare_field, "15,00");
		String id = invoiceFragment().invoice.getId();

		main.findViewById(R.id.button_print).performClick();
		await(() -> Invoices.getInstance(app).get(id) != null && Invoices.getInstance(app).get(id).getPrinted() != null);

		Invoice printed = Invoices.getInstance(app).get(id);
		// The receipt carries the invoice ID, the EOR and the QR code content.
		assertTrue(BixolonPrinter.getPrinted().contains(id));
		assertTrue(BixolonPrinter.getPrinted().contains(printed.getEor()));
		assertTrue(BixolonPrinter.getPrinted().contains(printed.getQrCodeContent()));
	}

	@Test
	public void tipIsAddedToTheLastTrip() throws Exception {
		configure();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Metadata.SHOW_TIPS, true)
				.putString(Metadata.TIPS_STYLE, String.valueOf(Metadata.TIPS_STYLE_IN_APP)).commit();
		Driver ana = login("Ana");
		Invoice trip = new Invoice(Invoices.getInstance(app), new at.hale.toolkit.Trip(7, new GregorianCalendar(), new GregorianCalendar(),
				100, 110, 200, 18, 2, 0, true, false, false, false), null).save();
		mainScreen();

		((View) main.findViewById(R.id.tip).getParent()).performClick();
		// Idling lets the tip dialog show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tip)).setText("3.5");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling again lets the saved tip reach the store and the screen.
		shadowOf(Looper.getMainLooper()).idle();

		Invoice tipped = Invoices.getInstance(app).get(trip.getId());
		assertEquals(3.5, tipped.getTip(), 1e-9);
		// The tip adds 3.5 to the trip's total.
		assertEquals(23.5, tipped.getTotal(), 1e-9);
		assertEquals(app.getString(R.string._Euro, euro(23.5)), text(R.id.trip_amount));
		// Adding a tip does not sign the invoice.
		assertNull(Invoices.getInstance(app).getLast(ana).getEor());
	}

	@Test
	public void tripTypeChosenAgainIsStored() throws Exception {
		configure();
		login("Ana");
		Invoice trip = new Invoice(Invoices.getInstance(app), new at.hale.toolkit.Trip(7, new GregorianCalendar(), new GregorianCalendar(),
				100, 110, 200, 18, 2, 0, true, false, false, false), null).save();
		mainScreen();

		// from the first type to the second and back
		Spinner types = main.findViewById(R.id.trip_type_spinner);
		// Selecting the current position again fires no selection change, so the test goes to 1
		// first and then back to 0, which must be stored.
		for (int position : new int[] { 1, 0 }) {
			types.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(types.getItemIdAtPosition(0), Invoices.getInstance(app).get(trip.getId()).getType().getId().longValue());
	}

	private static <T> T last(java.util.List<T> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}
}

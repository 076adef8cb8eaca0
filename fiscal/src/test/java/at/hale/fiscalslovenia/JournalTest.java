/*
 * Drives the invoice journal and the invoice view under Robolectric, on top of AppTest's setup.
 * Each test configures the app, logs a driver in, starts the service and saves invoices through
 * trip. It signs some of them by posting SignInvoiceEvent on the default EventBus and polls the
 * database with await until their EOR is stored. The first test opens the older invoice from the
 * full journal and cancels it through the menu and its confirmation dialog. The second opens the
 * unsigned list, signs its only invoice from the view and waits for that list to empty.
 */
package at.hale.fiscalslovenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.events.SignInvoiceEvent;
import at.hale.toolkit.Trip;

import de.greenrobot.event.EventBus;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 6: the journal of the driver's invoices, the list of unsigned ones, an invoice's view and its
 * cancellation.
 */
public class JournalTest extends AppTest {

	/**
	 * Invoices are numbered on from the newest one, so each is made a moment after the last.
	 */
	private Invoice trip(int number, double fare) {
		// The journal lists newest first, so distinct creation moments fix the rows the tests
		// click, such as row 1 being the first trip.
		pause();
		// The trip number also offsets both meter readings, so each invoice differs; save()
		// returns the stored invoice, whose id the tests reload it by.
		return new Invoice(Invoices.getInstance(app), new Trip(number, new GregorianCalendar(), new GregorianCalendar(),
				1000 + number, 1010 + number, 500, fare, 0, 0, true, false, false, false), null).save();
	}

	/**
	 * The rows load after the activity is set up, so this polls until the adapter holds exactly
	 * count rows before anything is clicked.
	 */
	private static ListView list(android.app.ListActivity activity, int count) {
		ListView list = activity.getListView();
		await(() -> list.getCount() == count);
		return list;
	}

	@Test
	public void journalOpensInvoiceWhichIsCanceled() throws Exception {
		configure();
		Driver ana = login("Ana");
		startService();
		Invoice first = trip(1, 20);
		trip(2, 30);
		// Signing completes after the event is posted, not during the call, so the EOR is polled
		// for; the second trip stays unsigned here.
		EventBus.getDefault().post(new SignInvoiceEvent(first));
		await(() -> Invoices.getInstance(app).get(first.getId()).getEor() != null);

		// the journal shows the driver's invoices, newest first
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class).setup().get();
		// Row 1 is the older, signed invoice; clicking it must start InvoiceActivity carrying that
		// invoice as a parcelable extra.
		ListView list = list(journal, 2);
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(journal).getNextStartedActivity();
		assertEquals(first.getId(), ((Invoice) open.getParcelableExtra(InvoiceActivity.EXTRA_INVOICE)).getId());

		// a signed invoice can be canceled
		InvoiceActivity view = Robolectric.buildActivity(InvoiceActivity.class, open).setup().get();
		// Cancel asks first: idling the main looper lets the confirmation dialog appear before its
		// positive button is pressed, and the next idle lets the cancellation finish.
		shadowOf(view).clickMenuItem(R.id.action_cancel);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Invoice canceled = Invoices.getInstance(app).get(first.getId());
		Invoice canceling = canceled.getCanceledBy();
		assertEquals(first.getId(), canceling.getCancels().getId());
		// The canceling invoice carries the exact negative of the canceled total.
		assertEquals(-canceled.getTotal(), canceling.getTotal(), 1e-9);
		assertEquals(-1, canceling.getType().getId().longValue());
		// Cancelling also writes an event, which must be the newest of the shift, and the
		// canceling invoice belongs to the logged-in driver.
		assertEquals(EventLog.Type.CANCEL, EventLog.getInstance(app).getLastShift().get(EventLog.getInstance(app).getLastShift().size() - 1).getType());
		assertEquals(ana.getId(), canceling.getDriverId());
		// Once canceled, the view hides the action, so the invoice can't be canceled from it a
		// second time.
		assertFalse(shadowOf(view).getOptionsMenu().findItem(R.id.action_cancel).isVisible());
	}

	@Test
	public void unsignedInvoicesAreListedAndSigned() throws Exception {
		configure();
		login("Ana");
		startService();
		Invoice unsigned = trip(1, 20);
		Invoice signed = trip(2, 30);
		EventBus.getDefault().post(new SignInvoiceEvent(signed));
		await(() -> Invoices.getInstance(app).get(signed.getId()).getEor() != null);

		// With TYPE_UNSIGNED the journal lists only the invoice without an EOR, so row 0 is the
		// first trip.
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class,
				new Intent(app, JournalActivity.class).putExtra(JournalActivity.USAGE_TYPE, JournalActivity.TYPE_UNSIGNED)).setup().get();
		shadowOf(list(journal, 1)).performItemClick(0);
		InvoiceActivity view = Robolectric.buildActivity(InvoiceActivity.class, shadowOf(journal).getNextStartedActivity()).setup().get();

		// Signing from the view sends the invoice to the tax authority; two received invoices
		// means both the earlier one and this one got there.
		view.findViewById(R.id.button_sign).performClick();
		await(() -> Invoices.getInstance(app).get(unsigned.getId()).getEor() != null);
		assertEquals(2, taxAuthority.getInvoices().size());
		// The open journal refreshes on its own once the signature is stored, dropping the invoice
		// from the unsigned list.
		await(() -> journal.getListView().getCount() == 0);
	}
}

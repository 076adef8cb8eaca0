/*
 * Exercises the admin side of the app under Robolectric, in this order of topics. First the PIN
 * gate in front of SettingsActivity, then choosing the printer by Bluetooth scan and importing the
 * company certificate, then registering the business premise and checking the server. After those
 * come editing the driver, tariff and trip type lists, and exporting the event log to CSV and
 * importing it back. Preferences are clicked through SettingsFragment.onPreferenceClick, dialogs
 * are confirmed through their positive button, and the main looper is idled so that dialogs appear
 * and their work finishes before the assertions. Results that arrive later are polled with await;
 * app, metadata, printer, taxAuthority and the login helpers come from AppTest.
 */
package at.hale.fiscalslovenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.hale.appcommon.Bluetooth;
import at.hale.fiscalslovenia.db.Drivers;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.db.Tariffs;
import at.hale.fiscalslovenia.db.TripTypes;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Trip;

import com.google.gson.JsonObject;
import com.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 9 to 11: the settings behind the admin PIN, editing the lists, exporting and importing the
 * event log.
 */
public class SettingsTest extends AppTest {

	/**
	 * Set by settings() and used by tests that need the activity itself, for its options menu or
	 * to feed it activity results; null until settings() runs.
	 */
	private SettingsActivity settings;

	/**
	 * Builds and resumes SettingsActivity, keeps it in settings, and returns the preference
	 * fragment it placed in android.R.id.content.
	 */
	private SettingsFragment settings() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Calls the fragment's own click handler with the preference found by key, instead of clicking
	 * a view in the list.
	 */
	private static void click(SettingsFragment fragment, String key) {
		Preference preference = fragment.findPreference(key);
		fragment.onPreferenceClick(preference);
	}

	/**
	 * The idle comes first so a dialog shown by a posted action exists before the latest dialog is
	 * fetched.
	 */
	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling after the click lets the button's work finish before the caller asserts on it.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The list fills after setup, so this polls until exactly count rows are there before a row is
	 * clicked.
	 */
	private static ListView list(ListActivity activity, int count) {
		ListView list = activity.getListView();
		await(() -> list.getCount() == count);
		return list;
	}

	@Test
	public void settingsOpenOnlyWithAdminPin() {
		// With an admin PIN stored, the settings item of the drivers screen asks for it before
		// opening anything.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Metadata.ADMIN_PIN, "4321").commit();
		DriversActivity drivers = Robolectric.buildActivity(DriversActivity.class).setup().get();

		shadowOf(drivers).clickMenuItem(R.id.action_settings);
		AlertDialog pin = dialog();
		EditText field = pin.findViewById(R.id.pin);
		field.setText("1234");
		ok(pin);
		assertEquals(app.getString(R.string.Invalid_PIN), String.valueOf(field.getError()));
		assertNull(shadowOf(drivers).getNextStartedActivity());

		// The same dialog stays open after the wrong PIN, so the right one is typed into the same
		// field.
		field.setText("4321");
		ok(pin);
		assertEquals(SettingsActivity.class.getName(), shadowOf(drivers).getNextStartedActivity().getComponent().getClassName());
		// the admin is no driver: no shift starts
		assertNull(metadata.getLogin());
	}

	@Test
	public void printerIsChosenByBluetoothScanAndCertificateImported() throws Exception {
		SettingsFragment fragment = settings();

		// The printer preference starts the scan activity for a result; its request intent is
		// handed back with the result further down.
		click(fragment, Metadata.TPD_MAC);
		Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
		BluetoothScanActivity scanner = Robolectric.buildActivity(BluetoothScanActivity.class, scan).setup().get();
		BluetoothDevice found = Bluetooth.adapter.getRemoteDevice("00:06:66:77:77:77");
		shadowOf(found).setName("HALE TPD 77");
		BluetoothDevice other = Bluetooth.adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(other).setName("Headset");
		// The headset is reported first and the printer second; the list must end up with only one
		// of them, the printer.
		for (BluetoothDevice device : new BluetoothDevice[] { other, found }) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
		}
		shadowOf(list(scanner, 1)).performItemClick(0);
		// Robolectric does not route results between activities, so the scanner's result intent is
		// passed to the settings activity by hand, which then stores the MAC and the printer type.
		shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals("00:06:66:77:77:77", metadata.getTpdMac());
		assertEquals(Bluetooth.Type.HALE, metadata.getTpdType());

		byte[] certificate = readAll(resource("furs/client.p12"));
		// The content resolver is made to serve the certificate's bytes for this URI, so reading
		// the picked document yields the certificate.
		Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/client.p12");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(certificate));
		click(fragment, Metadata.CERTIFICATE_DESCRIPTION);
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked file's bytes are copied into metadata unchanged and its name, client.p12,
		// becomes the description.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(certificate, readAll(metadata.getCertificate()));
		assertEquals("client.p12", metadata.getCertificateDescription());
	}

	@Test
	public void cabIsRegisteredAsBusinessPremiseAndServerChecked() throws Exception {
		configure();
		startService();
		SettingsFragment fragment = settings();

		// The registration finishes later, so the test polls until the preference's summary shows
		// the success text with CAB_ID.
		click(fragment, "register_premise");
		String registered = app.getString(R.string.Successfully_registered_cab_ID_as_a_business_premise_, CAB_ID);
		await(() -> registered.equals(String.valueOf(fragment.findPreference("register_premise").getSummary())));
		// The premise the tax authority received carries the configured cab ID and tax number.
		JsonObject premise = taxAuthority.getPremises().get(0);
		assertEquals(CAB_ID, premise.get("BusinessPremiseID").getAsString());
		assertEquals(TAX_ID, premise.get("TaxNumber").getAsInt());

		Preference server = fragment.findPreference(Metadata.SERVER_ENV);
		// The server preference's change listener is called directly with the tax authority's URL,
		// as a pick in the list would; the connection result then shows as a notification.
		server.getOnPreferenceChangeListener().onPreferenceChange(server, taxAuthority.getUrl());
		String ok = app.getString(R.string.Server_, app.getString(R.string.connected));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls until a notification exists whose android.text extra contains the connected status
		// text.
		await(() -> !shadowOf(notifications).getAllNotifications().isEmpty() && String.valueOf(shadowOf(notifications)
				.getAllNotifications().get(0).extras.getCharSequence("android.text")).contains(ok));
		// tapping it brings the app to the front, in a task of its own
		Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK, tap.getFlags());
	}

	@Test
	public void driversAreAddedAndDeactivated() {
		// MODE_EDIT opens the driver list for editing rather than for logging in.
		DriversActivity drivers = Robolectric.buildActivity(DriversActivity.class,
				new Intent(app, DriversActivity.class).putExtra(DriversActivity.MODE_EDIT, true)).setup().get();

		shadowOf(drivers).clickMenuItem(R.id.action_add);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.name)).setText("Bojan");
		((EditText) add.findViewById(R.id.pin)).setText("2468");
		((EditText) add.findViewById(R.id.tax_id)).setText("87654321");
		ok(add);
		// The new driver is the only row, and clicking it opens the edit dialog.
		shadowOf(list(drivers, 1)).performItemClick(0);

		AlertDialog edit = dialog();
		((CheckBox) edit.findViewById(R.id.active)).setChecked(false);
		ok(edit);
		// Saving finishes later, so the test polls driver "1", the one just added, until it is
		// inactive.
		await(() -> !Drivers.getInstance(app).get("1").isActive());
		assertEquals(87654321, Drivers.getInstance(app).get("1").getTaxId().intValue());
		// An inactive driver no longer authenticates, even with the PIN he was created with.
		assertFalse(Drivers.getInstance(app).get("1").authenticate("2468"));
	}

	@Test
	public void tariffsAreNumberedAndEdited() {
		TariffsActivity tariffs = Robolectric.buildActivity(TariffsActivity.class).setup().get();

		// Prices are typed with a decimal comma; the two tariffs get ids 1 and 2 in the order they
		// are added.
		for (String basePrice : new String[] { "3,00", "4,00" }) {
			shadowOf(tariffs).clickMenuItem(R.id.action_add);
			AlertDialog add = dialog();
			((EditText) add.findViewById(R.id.base_price)).setText(basePrice);
			((EditText) add.findViewById(R.id.price_per_km)).setText("1,20");
			((EditText) add.findViewById(R.id.price_per_hour)).setText("20");
			ok(add);
		}
		// Row 1 is the second tariff, base price 4,00, which is renumbered to 5.
		shadowOf(list(tariffs, 2)).performItemClick(1);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.tariff_id)).setText("5");
		ok(edit);

		List<at.hale.fiscalslovenia.db.Tariff> all = Tariffs.getInstance(app).getList();
		assertEquals(1, all.get(0).getId());
		assertEquals(3.0, all.get(0).getBasePrice(), 1e-9);
		assertEquals(5, all.get(1).getId());
		assertEquals(4.0, all.get(1).getBasePrice(), 1e-9);
		// After the renumbering ids 1 and 5 are taken, and 2, the id the second tariff gave up, is
		// offered next.
		assertEquals(2, Tariffs.getInstance(app).getNextId());
	}

	@Test
	public void tripTypesAreAdded() {
		TripTypesActivity types = Robolectric.buildActivity(TripTypesActivity.class).setup().get();
		// The list starts with three trip types.
		list(types, 3);

		shadowOf(types).clickMenuItem(R.id.action_add);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.name)).setText("Airport");
		ok(add);
		list(types, 4);
		// The new type gets id 4, after the three present; the normal type's name comes from the
		// app's string resource.
		assertEquals(4, TripTypes.getInstance(app).get("Airport").getId().longValue());
		assertEquals(app.getString(R.string.Normal_trip), TripTypes.getInstance(app).get(TripTypes.TYPE_NORMAL).getName());
	}

	@Test
	public void eventLogIsExportedAsCsv() throws Exception {
		configure();
		login("Ana");
		// Fare 5.8 and extras 1.2 are stored first, then the tip of 2.0 is set and stored by the
		// second save.
		Invoice invoice = new Invoice(Invoices.getInstance(app), new Trip(6, new GregorianCalendar(), new GregorianCalendar(),
				1234.5, 1234.9, 104.4, 5.8, 1.2, 0, true, false, false, false), null).save().setTip(2.0).save();
		// Logs the trip in the current shift, so the export holds a TRIP row after the login's
		// SHIFT_START.
		at.hale.fiscalslovenia.db.Event.trip(invoice);

		settings();
		// Export writes one file into the Eventlog folder on external storage; the test waits
		// until the file exists and isn't empty.
		shadowOf(settings).clickMenuItem(R.id.action_export);
		File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.Eventlog));
		await(() -> folder.list() != null && folder.list().length == 1 && new File(folder, folder.list()[0]).length() > 0);

		List<String[]> rows = new CSVReader(new FileReader(new File(folder, folder.list()[0]))).readAll();
		// Three rows: the header, the shift start and the trip.
		assertEquals(3, rows.size());
		// 31 columns, the last one (index 30) holding the raw taximeter data.
		assertEquals(31, rows.get(0).length);
		assertEquals(app.getString(R.string.Raw_Taximeter_Data), rows.get(0)[30]);
		assertEquals("SHIFT_START", rows.get(1)[1]);
		String[] trip = rows.get(2);
		assertEquals("TRIP", trip[1]);
		assertEquals(invoice.getId(), trip[4]);
		// Columns 15 to 17 are VAT rate, net and VAT: the total 9.00 (5.8 + 1.2 + 2.0) at 9.5 %
		// gives 9.00 / 1.095 = 8.22 net and 0.78 VAT, both to two decimals; column 14 is the tip.
		assertEquals("9.5", trip[15]);
		assertEquals("8.22", trip[16]);
		assertEquals("0.78", trip[17]);
		assertEquals("2.00", trip[14]);
	}

	@Test
	public void exportedEventLogIsImportedBack() throws Exception {
		configure();
		at.hale.fiscalslovenia.db.Driver ana = login("Ana");
		startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView status = main.findViewById(R.id.taxi_status);
		// The taxi status text follows the printer device; this waits until it shows for hire
		// before the test changes it.
		await(() -> app.getString(R.string.for_hire).equals(String.valueOf(status.getText())));
		// Going to HIRED and back to FOR_HIRE makes a trip, whose invoice the test waits for.
		printer.device.setTaxiStatus(HaleDevice.Status.HIRED);
		await(() -> app.getString(R.string.hired).equals(String.valueOf(status.getText())));
		printer.device.setTaxiStatus(HaleDevice.Status.FOR_HIRE);
		Invoices invoices = Invoices.getInstance(app);
		await(() -> invoices.count() == 1);
		String id = invoices.getLast(ana).getId();
		// Printing stamps the invoice with its printed time, which the test waits for.
		main.findViewById(R.id.button_print).performClick();
		await(() -> invoices.get(id).getPrinted() != null);
		Invoice trip = invoices.get(id);
		// A second invoice is saved and logged but never printed, to check that the import keeps
		// it unprinted.
		Invoice unprinted = new Invoice(invoices, new Trip(7, new GregorianCalendar(), new GregorianCalendar(),
				1234.9, 1235.3, 104.8, 5.8, 1.2, 0, true, false, false, false), null).save();
		at.hale.fiscalslovenia.db.Event.trip(unprinted);

		settings();
		// import is offered only to the god admin; the picked file reaches the importer behind that check
		assertFalse(shadowOf(settings).getOptionsMenu().findItem(R.id.action_import).isVisible());
		shadowOf(settings).clickMenuItem(R.id.action_export);
		File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.Eventlog));
		await(() -> folder.list() != null && folder.list().length == 1 && new File(folder, folder.list()[0]).length() > 0);
		// Both tables are emptied before the import, so everything found afterwards came from the
		// file.
		app.getContentResolver().delete(EventLog.getInstance(app).getUri(), null, null);
		app.getContentResolver().delete(invoices.getUri(), null, null);
		settings.onActivityResult(333, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, folder.list()[0]))));

		// The import restores both invoices and the log's three events.
		await(() -> invoices.get(id) != null && invoices.get(unprinted.getId()) != null && EventLog.getInstance(app).count() == 3);
		Invoice back = invoices.get(id);
		assertEquals(TAX_ID, back.getTaxId().intValue());
		assertEquals(87654321, back.getDriverTaxId().intValue());
		assertEquals(trip.getEor(), back.getEor());
		assertEquals(trip.getZoi(), back.getZoi());
		// Printed times are compared at whole seconds.
		assertEquals(trip.getPrinted().getTimeInMillis() / 1000, back.getPrinted().getTimeInMillis() / 1000);
		assertEquals(trip.getTrip().getRaw(), back.getTrip().getRaw());
		assertEquals(6, back.getTrip().getNumber());
		// The imported invoice comes back as a metered trip, not a manual one, and the second one
		// stays unprinted.
		assertFalse(back.isManual());
		assertNull(invoices.get(unprinted.getId()).getPrinted());
	}

	/**
	 * Closes the stream once it is read, so callers can pass a freshly opened one.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}

/*
 * Drives the driver list, the PIN dialog and the logout screen under Robolectric to check a
 * shift's start and end. tapDriver builds DriversActivity, waits for its single row and taps it;
 * the latest dialog is then either the PIN prompt or, with settings missing, a report of them. The
 * last test logs out from LogoutActivity and follows the activity it starts until the shift
 * receipt is printed.
 */
package at.hale.fiscalslovenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.EventLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1 and 8: a driver's shift, from the login with PIN to the logout with a shift receipt.
 */
public class ShiftTest extends AppTest {

	/**
	 * Idling after the click lets the dialog the tap posts appear before ShadowDialog is asked for
	 * it.
	 */
	private DriversActivity tapDriver() {
		DriversActivity drivers = Robolectric.buildActivity(DriversActivity.class).setup().get();
		ListView list = drivers.getListView();
		await(() -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		return drivers;
	}

	@Test
	public void driverLogsInWithPinAndStartsShift() throws Exception {
		configure();
		// configure runs first, so the tap leads to the PIN prompt rather than the
		// missing-settings report.
		Driver ana = addDriver("Ana", PIN);

		DriversActivity drivers = tapDriver();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText pin = dialog.findViewById(R.id.pin);

		// A wrong PIN keeps the dialog open with an error on the field and logs no one in.
		pin.setText("0000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.Invalid_PIN), String.valueOf(pin.getError()));
		assertNull(metadata.getLogin());

		pin.setText(PIN);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ana.getId(), metadata.getLogin().getId());
		// The correct PIN opens the shift with SHIFT_START as its first event, then starts the
		// main screen and ConnectionService.
		assertEquals(EventLog.Type.SHIFT_START, EventLog.getInstance(app).getLastShift().get(0).getType());
		assertEquals(MainActivity.class.getName(), shadowOf(drivers).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void missingSettingsAreReportedInsteadOfLogin() {
		// Without configure the settings are unset, so the tap shows a report naming each missing
		// setting as a bullet line, plus the admin PIN hint, instead of the PIN dialog.
		addDriver("Ana", PIN);

		DriversActivity drivers = tapDriver();
		String message = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		for (int setting : new int[] { R.string.Printer, R.string.Certificate, R.string.Certificate_Password, R.string.Tax_ID,
				R.string.Cab_ID_Business_Premise_ID, R.string.Electronic_Device_ID }) {
			assertTrue(message.contains(app.getString(R.string._bullet_, app.getString(setting))));
		}
		assertTrue(message.contains(app.getString(R.string.Hint_The_Settings_section_should_be_secured_with_an_admin_PIN_)));
		assertNull(drivers.getFragmentManager().findFragmentByTag("PIN"));
		assertNull(metadata.getLogin());
	}

	@Test
	public void driverLogsOutWithShiftReceipt() throws Exception {
		configure();
		login("Ana");
		startService();

		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		Button print = logout.findViewById(R.id.print_shift_receipt);
		// The print button becomes enabled only after the screen has set up, so the test waits for
		// it.
		await(print::isEnabled);
		print.performClick();

		// the shift ends, and the screen comes back to print its receipt
		assertNull(metadata.getLogin());
		assertEquals(EventLog.Type.SHIFT_END, last(EventLog.getInstance(app).getLastShift()).getType());
		Intent next = shadowOf(logout).getNextStartedActivity();
		// The second LogoutActivity is built from the intent the first one started.
		LogoutActivity again = Robolectric.buildActivity(LogoutActivity.class, next).setup().get();

		Button leave = again.findViewById(R.id.logout);
		// leaving is offered again once the receipt has printed, which may be over already
		await(leave::isEnabled);
		// The printed text contains the receipt's heading and its trips section.
		assertTrue(printer.printed().contains(sl(R.string.SHIFT_RECEIPT)));
		assertTrue(printer.printed().contains(sl(R.string.TRIPS)));
	}

	/**
	 * Last element of the list; an empty list makes get(-1) throw.
	 */
	private static <T> T last(java.util.List<T> list) {
		return list.get(list.size() - 1);
	}
}

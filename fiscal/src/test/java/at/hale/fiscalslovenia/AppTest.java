package at.hale.fiscalslovenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;

import at.hale.appcommon.Bluetooth;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Drivers;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.db.Tariffs;
import at.hale.fiscalslovenia.db.TripTypes;
import at.hale.fiscalslovenia.tax.Authenticator;
import at.hale.fiscalslovenia.tax.ConnectionFactory;

import com.netzarchitekten.tools.db.Table;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.devices.HalePrinter;
import stubs.furs.TaxAuthorityServer;

/**
 * The app as installed on a phone paired with a HALE printer, before anybody set it up. The app
 * keeps singletons in static fields, which outlive a test in Robolectric, so each test starts
 * them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PIN = "1234";
	static final int TAX_ID = 12345678;
	static final String CAB_ID = "CAB1";
	static final String DEVICE_ID = "D1";

	Application app;
	Metadata metadata;
	TaxAuthorityServer taxAuthority;
	HalePrinter printer;
	private ServiceController<ConnectionService> mService;

	@Before
	public void freshApp() throws Exception {
		for (Class<?> c : new Class<?>[] { Metadata.class, Drivers.class, Invoices.class, Tariffs.class, TripTypes.class,
				EventLog.class, Authenticator.class, ConnectionFactory.class, ConnectionService.class }) {
			for (Field field : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
						&& !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Field tables = Table.class.getDeclaredField("sTables");
		tables.setAccessible(true);
		((Map<?, ?>) tables.get(null)).clear();
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);

		app = (Application) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(Bluetooth.adapter).setEnabled(true);
		shadowOf(Bluetooth.adapter).setBondedDevices(Collections.emptySet());
		metadata = Metadata.getInstance(app);
	}

	@After
	public void stopAll() {
		if (mService != null) {
			mService.destroy();
		}
		if (printer != null) {
			printer.off();
		}
		if (taxAuthority != null) {
			taxAuthority.stop();
		}
	}

	/**
	 * @return the string as receipts print it, in Slovenian
	 */
	String sl(int id, Object... args) {
		Configuration configuration = new Configuration(app.getResources().getConfiguration());
		configuration.setLocale(new Locale("sl"));
		return app.createConfigurationContext(configuration).getString(id, args);
	}

	static InputStream resource(String name) {
		return AppTest.class.getClassLoader().getResourceAsStream(name);
	}

	/**
	 * The tax authority stand-in, trusting the company certificate of furs/client.p12.
	 */
	TaxAuthorityServer startTaxAuthority() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(resource("furs/server.p12"), "standin".toCharArray());
		X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(resource("furs/client.cer"));
		taxAuthority = new TaxAuthorityServer(keys, "standin".toCharArray(), Collections.singletonList(client), 0).open();
		return taxAuthority;
	}

	/**
	 * What the admin sets up before the first login: the paired printer, the company certificate
	 * and its password, tax ID, cab and device ID, and the tax authority's address, which points
	 * at the stand-in.
	 */
	void configure() throws Exception {
		printer = new HalePrinter(Bluetooth.adapter, HalePrinter.MAC, HalePrinter.NAME);
		startTaxAuthority();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Metadata.SERVER_ENV, taxAuthority.getUrl())
				.putString(Metadata.TAX_ID, String.valueOf(TAX_ID))
				.putString(Metadata.CAB_ID, CAB_ID)
				.putString(Metadata.DEVICE_ID, DEVICE_ID)
				.putString(Metadata.CERTIFICATE_PASSWORD, "company")
				.commit();
		metadata.setCertificate(resource("furs/client.p12")).setCertificateDescription("client.p12");
	}

	Driver addDriver(String name, String pin) {
		return new Driver(Drivers.getInstance(app), name, pin, 87654321, true).save();
	}

	/**
	 * Logs the driver in, as the login screen does.
	 */
	Driver login(String name) {
		Driver driver = addDriver(name, PIN);
		if (!metadata.login(driver, PIN)) fail("login failed");
		return driver;
	}

	/**
	 * Runs the service the login screen asked for.
	 */
	ConnectionService startService() {
		Intent intent = shadowOf(app).peekNextStartedService();
		if (intent == null) {
			intent = new Intent(app, ConnectionService.class);
		}
		mService = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
		return mService.get();
	}

	static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Lets the app's threads and main looper run until the condition holds, up to 30 s of app time.
	 */
	static void await(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 1500) fail("Timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

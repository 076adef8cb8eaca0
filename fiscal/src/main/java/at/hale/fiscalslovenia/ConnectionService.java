package at.hale.fiscalslovenia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import at.hale.appcommon.BixPrinter;
import at.hale.appcommon.Bluetooth;
import at.hale.appcommon.event.AuthenticationErrorEvent;
import at.hale.appcommon.event.CheckServerEvent;
import at.hale.appcommon.event.CloseEvent;
import at.hale.appcommon.event.ClosedEvent;
import at.hale.appcommon.event.ConnectEvent;
import at.hale.appcommon.event.ConnectedEvent;
import at.hale.appcommon.event.FetchConnectionStatusEvent;
import at.hale.appcommon.event.FetchTaxiStatusEvent;
import at.hale.appcommon.event.PrintEvent;
import at.hale.appcommon.event.PrintedEvent;
import at.hale.appcommon.event.TaxiStatusEvent;
import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.events.InvoiceEvent;
import at.hale.fiscalslovenia.events.SignInvoiceEvent;
import at.hale.fiscalslovenia.events.SignedEvent;
import at.hale.fiscalslovenia.models.EchoRequest;
import at.hale.fiscalslovenia.models.EchoResponse;
import at.hale.fiscalslovenia.models.InvoiceRequestWrapper;
import at.hale.fiscalslovenia.models.InvoiceResponse;
import at.hale.fiscalslovenia.models.InvoiceResponseWrapper;
import at.hale.fiscalslovenia.models.Jwt;
import at.hale.fiscalslovenia.tax.ConnectionFactory;
import at.hale.fiscalslovenia.tax.ZoiCalculator;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;
import at.hale.toolkit.Printer;
import at.hale.toolkit.Trip;
import at.hale.toolkit.exceptions.NotYetConnectedException;
import at.hale.toolkit.exceptions.PrinterOutOfPaperException;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's engine, started by the login screen and kept running: it owns the connection to the
 * printer (a HALE TPD with the taximeter behind it, or a Bixolon), reports the taxi status and
 * turns each finished taximeter trip into an invoice, signs invoices with the tax authority and
 * answers server checks, and prints receipts and shift receipts. The screens talk to it over the
 * default EventBus; its state shows in the application's status notification.
 */
public class ConnectionService extends Service implements HaleDevice.OnConnectListener, HaleDevice.OnCloseListener,
		HaleDevice.OnErrorListener, HaleDevice.OnStatusChangeListener, HaleDevice.OnTripListener,
		Printer.OnFinishedListener, Printer.OnFirmwareInfoListener {

	/**
	 * Release date of the HALE printer's firmware, known once a printer told it; null before.
	 */
	public static Calendar firmwareReleaseDate;

	/**
	 * Job ID of shift receipts; invoice printouts use the invoice ID.
	 */
	private static final String SHIFT_RECEIPT = "shift_receipt";

	private final EventBus mEb = EventBus.getDefault();

	/**
	 * Job IDs of the printouts handed to the HALE printer and not finished yet, oldest first. The
	 * printer works its jobs off in this order.
	 */
	private final LinkedList<String> mPrinting = new LinkedList<>();

	private Application mApplication;
	private Metadata mMetadata;
	private HaleDevice mDevice;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mApplication = (Application) getApplication();
		mMetadata = Metadata.getInstance(this);

		mEb.register(this);
		connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mEb.unregister(this);
		close();
		mApplication.cancelNotifications();

		super.onDestroy();
	}

	/**
	 * Connects to the configured printer, replacing the device if another printer was chosen.
	 * The device reconnects by itself until closed.
	 */
	private void connect() {
		final String mac = mMetadata.getTpdMac();
		final Bluetooth.Type type = mMetadata.getTpdType();

		if (mDevice != null && !(mDevice.getMac().equals(mac) && (mDevice instanceof BixPrinter) == (type == Bluetooth.Type.BIXOLON))) {
			close();
		}

		if (TextUtils.isEmpty(mac)) {
			mApplication.printerProblem(R.string.Please_choose_a_HALE_printer_);
			mEb.post(new ClosedEvent());
			return;
		}

		if (Bluetooth.getStatus() != Bluetooth.Status.ON) {
			mApplication.printerProblem(R.string.Not_connected_to_printer_currently_);
			mEb.post(new ClosedEvent());
			return;
		}

		if (mDevice == null) {
			if (type == Bluetooth.Type.BIXOLON) {
				mDevice = new BixPrinter(this, mac);
			} else {
				final Printer printer = new Printer(this, Bluetooth.adapter, mac);
				printer.addOnStatusChangeListener(this);
				printer.addOnTripListener(this);
				printer.addOnFinishedListener(this);
				printer.addOnFirmwareInfoListener(this);
				mDevice = printer;
			}
			mDevice.addOnConnectListener(this);
			mDevice.addOnCloseListener(this);
			mDevice.addOnErrorListener(this);
		}

		mDevice.connect(true);
	}

	private void close() {
		if (mDevice != null) {
			final HaleDevice device = mDevice;
			mDevice = null;
			device.close();
			failPrinting();
		}
	}

	/**
	 * Reports every unfinished printout as failed.
	 */
	private void failPrinting() {
		while (!mPrinting.isEmpty()) {
			printed(mPrinting.poll(), false);
		}
	}

	private boolean isConnected() {
		return mDevice != null && mDevice.isConnected();
	}

	/**
	 * Prints the invoice. A printout after the first is a copy and counts as one.
	 */
	private void print(Invoice invoice) {
		if (!isConnected()) {
			mApplication.printerProblem(R.string.Not_connected_to_printer_currently_);
			mEb.post(new PrintedEvent(invoice.getId(), false));
			return;
		}

		if (invoice.getPrinted() != null) {
			invoice.incCopyCount().save();
		}

		started(invoice.getId(), new ReceiptPrintout(mDevice, invoice).printInvoice());
	}

	private void printShift() {
		if (!isConnected()) {
			mApplication.printerProblem(R.string.Not_connected_to_printer_currently_);
			printed(SHIFT_RECEIPT, false);
			return;
		}

		started(SHIFT_RECEIPT, new ReceiptPrintout(mDevice, this, SHIFT_RECEIPT).printShift());
	}

	/**
	 * A HALE printer reports later when the job is done; a Bixolon has printed already.
	 */
	private void started(String jobId, boolean sent) {
		if (sent && mDevice instanceof Printer) {
			mPrinting.add(jobId);
		} else {
			printed(jobId, sent);
		}
	}

	private void printed(String jobId, boolean success) {
		if (SHIFT_RECEIPT.equals(jobId)) {
			mEb.post(new PrintedEvent(success));
			return;
		}

		final Invoice invoice = Invoices.getInstance(this).get(jobId);
		if (invoice != null) {
			if (success && invoice.getPrinted() == null) {
				invoice.setPrinted().save();
			} else if (!success && invoice.getPrinted() != null) {
				// the copy counted before printing wasn't printed
				invoice.decCopyCount().save();
			}
		}
		mEb.post(new PrintedEvent(jobId, success));
	}

	/**
	 * Tells the screens the outcome and prints if that was asked for, signed or not: an invoice
	 * the server could not sign is still issued with its protection code.
	 */
	private void signed(SignInvoiceEvent request, Invoice invoice) {
		mEb.post(new SignedEvent(invoice, request.forcePrint));

		if (request.forcePrint) {
			print(invoice);
		}
	}

	public void onEventMainThread(ConnectEvent event) {
		connect();
	}

	public void onEventMainThread(CloseEvent event) {
		if (event.type == null || (mDevice instanceof BixPrinter) == (event.type == Bluetooth.Type.BIXOLON)) {
			close();
			mEb.post(new ClosedEvent());
		}
	}

	public void onEventMainThread(FetchConnectionStatusEvent event) {
		mEb.post(isConnected() ? new ConnectedEvent() : new ClosedEvent());
	}

	public void onEventMainThread(FetchTaxiStatusEvent event) {
		mEb.post(new TaxiStatusEvent(mDevice == null ? HaleDevice.Status.UNKNOWN : mDevice.getTaxiStatus(),
				mMetadata.isTaximeterAvailable() ? TaxiStatusEvent.Mode.TAXIMETER : TaxiStatusEvent.Mode.MANUAL));
	}

	public void onEventMainThread(PrintEvent event) {
		if (event.printShiftReceipt) {
			printShift();
		} else {
			final Invoice invoice = Invoices.getInstance(this).get(event.invoiceId);
			if (invoice != null) {
				print(invoice);
			}
		}
	}

	/**
	 * Stamps the invoice with its protection code (ZOI), reports it to the tax authority and keeps
	 * the unique invoice ID (EOR) it answers with.
	 */
	public void onEventMainThread(final SignInvoiceEvent event) {
		final Invoice invoice = event.invoice;

		if (!TextUtils.isEmpty(invoice.getEor())) {
			signed(event, invoice);
			return;
		}

		// an invoice made before the settings were complete gets them now
		invoice.setTaxId(mMetadata.getTaxId()).setCabId(mMetadata.getCabId()).setDeviceId(mMetadata.getDeviceId())
				.setDriver(mMetadata.getLogin());

		// a hand-made invoice is kept from its first signing or printing on
		if (!invoice.isStored()) {
			invoice.save();
			Event.trip(invoice);
		}

		final Integer taxId = invoice.getTaxId();
		if (taxId == null || TextUtils.isEmpty(invoice.getCabId()) || TextUtils.isEmpty(invoice.getDeviceId())) {
			mApplication.serverProblem(R.string.Configuration_missing_cant_sign_invoices_);
			signed(event, invoice);
			return;
		}

		final Jwt jwt;
		try {
			ZoiCalculator.stamp(invoice);

			final Invoice cancels = invoice.getCancels();
			jwt = new Jwt(this, cancels == null
					? new InvoiceRequestWrapper(taxId, invoice.getTimestamp(), invoice.getCabId(), invoice.getDeviceId(),
							invoice.getNumber(), invoice.getTotal(), invoice.getVatRate(), invoice.getDriverTaxId(), invoice.getZoi())
					: new InvoiceRequestWrapper(taxId, invoice.getTimestamp(), invoice.getCabId(), invoice.getDeviceId(),
							invoice.getNumber(), invoice.getTotal(), invoice.getVatRate(), invoice.getDriverTaxId(), invoice.getZoi(),
							cancels.getCabId(), cancels.getDeviceId(), cancels.getNumber(), cancels.getTimestamp()));
		} catch (CertificateException e) {
			mApplication.serverProblem(e.getMessage());
			signed(event, invoice);
			return;
		}

		ConnectionFactory.getConnection(this).reportInvoice(jwt, new Callback<Jwt>() {
			@Override
			public void success(Jwt answer, Response response) {
				try {
					final InvoiceResponseWrapper wrapper = answer.getBody(ConnectionService.this, InvoiceResponseWrapper.class);
					final InvoiceResponse invoiceResponse = wrapper == null ? null : wrapper.getInvoiceResponse();

					if (invoiceResponse == null || TextUtils.isEmpty(invoiceResponse.getEor()) && !invoiceResponse.hasError()) {
						mApplication.serverProblem(R.string.The_server_answer_could_not_be_verified_and_understood_);
					} else if (invoiceResponse.hasError()) {
						mApplication.serverProblem(R.string.Error_, invoiceResponse.getError().getMessage());
					} else {
						invoice.setEor(invoiceResponse.getEor()).save();
						mApplication.serverOk(R.string.connected);
					}
				} catch (CertificateException e) {
					mApplication.serverProblem(e.getMessage());
				}
				signed(event, invoice);
			}

			@Override
			public void failure(RetrofitError error) {
				mApplication.serverProblem(R.string.Error_, error.getMessage());
				signed(event, invoice);
			}
		});
	}

	/**
	 * Asks the tax authority to echo a random text.
	 */
	public void onEventMainThread(CheckServerEvent event) {
		final String text = UUID.randomUUID().toString();

		ConnectionFactory.getConnection(this).echo(new EchoRequest(text), new Callback<EchoResponse>() {
			@Override
			public void success(EchoResponse echo, Response response) {
				if (echo != null && text.equals(echo.echo)) {
					mApplication.serverOk(R.string.connected);
				} else {
					mApplication.serverProblem(R.string.The_server_answer_could_not_be_verified_and_understood_);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				mApplication.serverProblem(R.string.Error_, error.getMessage());
			}
		});
	}

	public void onEventMainThread(AuthenticationErrorEvent event) {
		mApplication.serverProblem(R.string.Certificate_or_password_invalid_);
		if (event.toast) {
			mApplication.toast(event.exception.getMessage());
		}
	}

	@Override
	public void onConnect(HaleDevice device) {
		if (device != mDevice) return;

		mApplication.printerOk(R.string.connected);
		mEb.post(new ConnectedEvent());

		if (device instanceof Printer) {
			try {
				((Printer) device).fetchFirmwareInfo();
			} catch (NotYetConnectedException e) {
				Log.w(e);
			}
		}
	}

	@Override
	public void onClose(HaleDevice device) {
		if (device != mDevice) return;

		failPrinting();
		mApplication.printerProblem(R.string.Not_connected_to_printer_currently_);
		mEb.post(new ClosedEvent());
	}

	@Override
	public void onError(HaleDevice device, Exception e) {
		if (device != mDevice) return;

		if (e instanceof PrinterOutOfPaperException) {
			mApplication.printerProblem(R.string.The_printer_ran_out_of_paper_Please_refill_);
		} else {
			Log.w(e);
		}
	}

	@Override
	public void onStatusChange(HaleDevice device, HaleDevice.Status status) {
		if (device != mDevice) return;

		mEb.post(new TaxiStatusEvent(status));
	}

	/**
	 * A finished trip becomes an invoice, once, unless trips are entered by hand.
	 */
	@Override
	public void onTrip(HaleDevice device, Trip trip, String printout) {
		if (device != mDevice || !mMetadata.isTaximeterAvailable()) return;

		final Invoices invoices = Invoices.getInstance(this);
		if (invoices.exists(trip)) return;

		final String printTariffs = mMetadata.automaticTariffs() && printout != null ? Trip.getTariffPrintout(printout) : null;
		final Invoice invoice = new Invoice(invoices, trip, printTariffs).save();
		Event.trip(invoice);

		mEb.post(new InvoiceEvent(invoice));
	}

	/**
	 * @param lastPrintout the job ID of the printout, null if it failed
	 */
	@Override
	public void onFinished(HaleDevice device, String lastPrintout) {
		if (device != mDevice || mPrinting.isEmpty()) return;

		printed(mPrinting.poll(), lastPrintout != null);
	}

	@Override
	public void onFirmwareInfo(HaleDevice device, String name, Charset charset, Calendar releaseDate) {
		firmwareReleaseDate = releaseDate;
	}
}

/*
 * Shows one taxi invoice, either as a finished receipt or as the most recent trip, and in manual
 * mode (last-trip style with no taximeter) as an editable form that builds a new Invoice from
 * typed values. Views are bound in onCreateView, and redraw copies the current invoice (or
 * placeholder dashes when it is null) into them; setInvoice and the EventBus onEvent handlers
 * route every later change through redraw. Sign and print requests go out as bus events, and the
 * replies, matched by invoice id, switch the sign and print indicators through the State values. A
 * trip-type spinner fed by a cursor loader exists only in last-trip style.
 */
package at.hale.fiscalslovenia;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import at.hale.appcommon.Formatter;
import at.hale.appcommon.event.PrintEvent;
import at.hale.appcommon.event.PrintedEvent;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.db.Tariff;
import at.hale.fiscalslovenia.db.Tariffs;
import at.hale.fiscalslovenia.db.TripType;
import at.hale.fiscalslovenia.db.TripTypes;
import at.hale.fiscalslovenia.events.InvoiceChangedEvent;
import at.hale.fiscalslovenia.events.SignInvoiceEvent;
import at.hale.fiscalslovenia.events.SignedEvent;
import at.hale.toolkit.Trip;

import com.netzarchitekten.tools.Resources;
import com.netzarchitekten.tools.ViewHelper;
import com.netzarchitekten.tools.ui.EditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment that displays a single invoice, either as invoice or as the last trip (read only or as editable form).
 */
public class InvoiceFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemSelectedListener {
	/**
	 * Style values stored in the arguments bundle under STYLE by newInstance and read back in
	 * onCreate.
	 */
	public static final int STYLE_INVOICE = 0;
	public static final int STYLE_LAST_TRIP = 1;

	/**
	 * Bundle keys: STYLE for the fragment arguments; the two trip-type keys carry the spinner
	 * position and row id across onSaveInstanceState and onCreateView.
	 */
	private static final String STYLE = "at.hale.fiscalslovenia.invoice_fragment.style";
	private static final String SELECTED_TRIP_TYPE_POS = "at.hale.fiscalslovenia.selected_trip_type_pos";
	private static final String SELECTED_TRIP_TYPE_ID = "at.hale.fiscalslovenia.selected_trip_type_id";

	/**
	 * Shown state of the sign and print cells; setSign and setPrint map each value to which
	 * indicator is visible and its colour.
	 */
	public enum State { FAILED, UNTRIED, WAIT, SUCCESS }

	/**
	 * Invoice being shown or edited; null means an empty form, and the manual form creates it
	 * lazily on first input or trip-type change.
	 */
	public Invoice invoice;

	private TextView mInvoiceIdTv;
	private TextView mTripTypeTv;
	private TextView mCancelsIdTv;
	public TextView invoiceTitleTv;
	public TextView tripAmountTv;

	private TextView mInvoiceTimestampTv;
	private TextView mDriverTv;
	private TextView mTripStartTv;
	private TextView mTripEndTv;
	private TextView mTripDurationTv;
	private TextView mTripDistanceTv;
	private TextView mTripFareTv;
	private TextView mTripExtrasTv;
	private TextView mTipTv;
	private View mVatDataL;
	private TextView mVatRateTv;
	private TextView mVatAmountTv;
	private TextView mInvoiceEorTv;
	private TextView mInvoiceZoiTv;

	private EditText mTripDistanceEt;
	private EditText mTripFareEt;
	private EditText mTripExtrasEt;
	private EditText mTipEt;
	private View mTipRow;

	private Spinner mTripTypeSp;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Spinner position last handled; onItemSelected ignores a callback for this position, so
	 * selections made in code do not save the invoice again.
	 */
	private int mLastSelected = 0;

	private ViewGroup mButtonSignL;
	private ImageView mSignIconIv;
	private TextView mSignNoneTv;
	private ImageView mSignCheckIv;
	private ProgressBar mSignWaitPb;

	private ViewGroup mButtonPrintL;
	private ImageView mPrintIconIv;
	private TextView mPrintNoneTv;
	private ImageView mPrintCheckIv;
	private ProgressBar mPrintWaitPb;

	private LinearLayout mTariffLinearLayout;

	/*pseudo-constants assigned in onCreate(), except mLastTotalRevenue*/
	private int mStyle = STYLE_INVOICE;
	/**
	 * True only for last-trip style without a taximeter; decides which layout is inflated and
	 * whether redraw fills text views or edit fields.
	 */
	private boolean mManual = false;
	/**
	 * Total revenue read just before a new invoice is created; passed to setFare whenever the fare
	 * field changes.
	 */
	private double mLastTotalRevenue = 0.0;
	private Metadata mMetadata;
	private int mBlack;
	private int mRed;
	private int mGreen;
	private int mBlue;

	/**
	 * @param tripTime the date, time we want to compare to the invoice date
	 * @param invoiceTime the date, time set on the invoice
	 * @return true if the trip occurred on the same day as the invoice
	 */
	private boolean isSameDayAsInvoiceTs(Calendar tripTime, Calendar invoiceTime) {
		// Both Calendars are cloned before truncation so the caller's trip and invoice timestamps
		// are not changed; each is then reset to midnight and the two compared.
		invoiceTime = (Calendar) invoiceTime.clone();
		invoiceTime.set(Calendar.HOUR_OF_DAY, 0);
		invoiceTime.set(Calendar.MINUTE, 0);
		invoiceTime.set(Calendar.SECOND, 0);
		invoiceTime.set(Calendar.MILLISECOND, 0);

		tripTime = (Calendar) tripTime.clone();
		tripTime.set(Calendar.HOUR_OF_DAY, 0);
		tripTime.set(Calendar.MINUTE, 0);
		tripTime.set(Calendar.SECOND, 0);
		tripTime.set(Calendar.MILLISECOND, 0);

		return invoiceTime.equals(tripTime);
	}

	/**
	 * @param style one of STYLE_INVOICE or STYLE_LAST_TRIP
	 * @return a new instance of InvoiceFragment
	 */
	public static InvoiceFragment newInstance(int style) {
		Bundle args = new Bundle();
		args.putInt(STYLE, style);

		InvoiceFragment f = new InvoiceFragment();
		f.setArguments(args);

		return f;
	}

	/**
	 * Without an attached activity there is no Invoices store, so the invoice is cleared instead
	 * of created.
	 */
	private void setNewInvoice() {
		Activity a = getActivity();

		if (a == null) {
			this.invoice = null;
		} else {
			Invoices invoices = Invoices.getInstance(a);
			// Revenue is read before the new Invoice exists, so the figure cannot include it.
			this.mLastTotalRevenue = invoices.getTotalRevenue();
			this.invoice = new Invoice(invoices);
		}
	}

	/**
	 * Only tariff rows that contain a check box are changed; the plain text note added by
	 * setupTariffsLayout has none and is skipped.
	 */
	private void setTariffsReadOnly(boolean readOnly) {
		if (this.mTariffLinearLayout == null) {
			return;
		}

		for (int i = 0; i < this.mTariffLinearLayout.getChildCount(); i++) {
			final View v = this.mTariffLinearLayout.getChildAt(i);
			CheckBox c = (CheckBox) v.findViewById(R.id.checkBoxButton);

			if (c != null) {
				c.setEnabled(! readOnly);
				v.setClickable(! readOnly);
			}
		}
	}

	/**
	 * Puts the invoice's trip type into the label and, in last-trip style, selects the matching
	 * spinner row; called from redraw and again when the loader delivers rows.
	 */
	private void setType() {
		if ((this.invoice == null) || (this.invoice.getType() == null)) {
			return;
		}

		final TripType type = this.invoice.getType();

		if (this.mTripTypeTv != null) {
			this.mTripTypeTv.setText(type.getName());
		}

		if (this.mStyle == STYLE_LAST_TRIP) {
			// Linear search of the adapter for the row whose id equals the type id; if none
			// matches, i ends equal to getCount and the selection is left as it was.
			long id = type.getId();

			int i = 0;
			while ((i < this.mAdapter.getCount()) && (id != this.mAdapter.getItemId(i))) {
				i++;
			}

			// Stored before setSelection so the resulting onItemSelected call sees the same
			// position and returns without saving.
			this.mLastSelected = i;
			if (this.mTripTypeSp != null) {
				if (i < this.mAdapter.getCount()) {
					this.mTripTypeSp.setSelection(i, true);
				}
				// The type can no longer be changed once the invoice has an EOR or a print time.
				this.mTripTypeSp.setEnabled((this.invoice.getEor() == null) && (this.invoice.getPrinted() == null));
			}
		}
	}

	/**
	 * Rebuilds the tariff rows from scratch on every call, so earlier rows and their listeners are
	 * dropped first.
	 */
	private void setupTariffsLayout() {
		if (this.mTariffLinearLayout == null) {
			return;
		}

		this.mTariffLinearLayout.removeAllViews();

		// Check boxes are shown only if (a stored invoice has tariffs, or automatic tariffs are
		// off) and (no invoice, an unstored one, or one without print tariffs); in every other
		// case only a note that tariffs are automatic is shown.
		if (! ((((this.invoice != null) && this.invoice.isStored() && (this.invoice.getTariffs() != null))
		        || ! this.mMetadata.automaticTariffs())
		        && ((this.invoice == null) || ! this.invoice.isStored() || (this.invoice.getPrintTariffs() == null)))) {
			/*no tariff selection, only a note that tariffs are automatic*/
			TextView text = new TextView(getActivity());
			text.setText(R.string.tarfiffs_are_automatic);
			this.mTariffLinearLayout.addView(text);

			return;
		}

		final List<Tariff> tariffs = Tariffs.getInstance(getActivity()).getList();
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		List<Long> invoiceTariffs = new ArrayList<Long>();
		boolean readOnly = false;

		// A stored invoice shows its own tariff ids, parsed from its JSON, and cannot be edited;
		// otherwise the selection kept in Metadata is shown and editable.
		if ((this.invoice != null) && this.invoice.isStored()) {
			invoiceTariffs = Metadata.getTariffsIdsFromJson(this.invoice.getTariffs());
			readOnly = true;
		}

		for (int i = 0; i < tariffs.size(); i++) {
			final long tariffId = tariffs.get(i).getId();

			final FrameLayout tariffButton = (FrameLayout) inflater
				.inflate(R.layout.tariff_radio_button, this.mTariffLinearLayout, false);
			final TextView text = (TextView) tariffButton.findViewById(R.id.radioTextView);
			text.setText("Tariff " + tariffId);

			final CheckBox c = (CheckBox) tariffButton.findViewById(R.id.checkBoxButton);

			if (readOnly) {
				if (invoiceTariffs.contains(tariffId)) {
					c.setChecked(true);
				}
			} else {
				if (this.mMetadata.isSelectedTariff(tariffId)) {
					c.setChecked(true);
				}

				// Each change is written straight to Metadata; the invoice itself is not touched
				// here.
				c.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						InvoiceFragment.this.mMetadata.setSelectedTariff(tariffId, isChecked);
					}
				});

				// Tapping anywhere on the row toggles the box, which in turn fires the listener
				// above.
				tariffButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						c.toggle();
					}
				});
			}

			this.mTariffLinearLayout.addView(tariffButton);
		}

		setTariffsReadOnly(readOnly);
	}

	/**
	 * Writes value into the field only when it differs from what the field already parses to,
	 * since setText would fire afterTextChanged, which calls redraw, which would call this again.
	 * Both sides are compared after scaling by 1e9 and rounding: value 12.5 against text "12,50"
	 * returns early. A null or zero value clears the field unless it already parses to 0.
	 */
	private void updateIfChanged(EditText field, Double value) {
		double fieldValue = Formatter
			.parseValueWithUnknownDecimalSeparatorType(field.getText().toString());

		String newVal = null;

		if ((value != null) && (value != 0)) {
			if (Math.round(value * 1000000000) == Math.round(fieldValue * 1000000000)) {
				return;
			}

			newVal = Formatter.currency(value);
		} else if (fieldValue == 0) {
			return;
		}

		field.setText(newVal);
	}

	@Override
	public void onClick(View v) {
		if (this.invoice == null) {
			return;
		}

		// The tip row only gets this listener in the read-only layout; the dialog opens only while
		// the invoice is neither signed nor printed.
		if (this.mTipRow.equals(v)) {
			/*show Tip input dialog*/
			if ((this.invoice != null) && (this.invoice.getEor() == null) && (this.invoice.getPrinted() == null)) {
				TipDialogFragment.getInstance(this.invoice).show(getFragmentManager(), "TIP");
			}

			return;
		}

		// Already signed invoices are not sent again.
		if (this.mButtonSignL.equals(v)) {
			if (this.invoice.getEor() != null) {
				return;
			}

			if (this.mManual) {
				/*make impossible for the user to change data from now on*/
				this.mTripDistanceEt.setReadOnly(true);
				this.mTripFareEt.setReadOnly(true);
				this.mTripExtrasEt.setReadOnly(true);
				this.mTipEt.setReadOnly(true);
				setTariffsReadOnly(true);
			}

			/*request signing of the invoice*/
			EventBus.getDefault().post(new SignInvoiceEvent(this.invoice));
		} else if (this.mButtonPrintL.equals(v)) {
			// Print locks the manual form the same way as sign, since it also signs when needed.
			if (this.mManual) {
				/*make impossible for the user to change data from now on*/
				this.mTripDistanceEt.setReadOnly(true);
				this.mTripFareEt.setReadOnly(true);
				this.mTripExtrasEt.setReadOnly(true);
				this.mTipEt.setReadOnly(true);
				setTariffsReadOnly(true);
			}

			// Shown at once, before any reply arrives.
			setPrint(State.WAIT);

			// Without an EOR the invoice is sent to be signed with the extra flag set to true;
			// with one, printing is requested directly by invoice id.
			if (TextUtils.isEmpty(this.invoice.getEor())) {
				/*sign before print*/
				EventBus.getDefault().post(new SignInvoiceEvent(this.invoice, true));
			} else {
				EventBus.getDefault().post(new PrintEvent(this.invoice.getId()));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing arguments leave the default STYLE_INVOICE.
			this.mStyle = bundle.getInt(STYLE, STYLE_INVOICE);
		}

		Activity a = getActivity();

		if (a != null) {
			this.mMetadata = Metadata.getInstance(a);
			this.mManual = (this.mStyle == STYLE_LAST_TRIP) && ! this.mMetadata.isTaximeterAvailable();

			// Colours are resolved once here and reused by setSign, setPrint and the progress bar
			// tint.
			final Resources resources = new Resources(a);
			this.mBlack = resources.getColor(android.R.color.black);
			this.mRed = resources.getColor(R.color.red);
			this.mGreen = resources.getColor(R.color.green);
			this.mBlue = resources.getColor(R.color.blue);

			if (this.mStyle == STYLE_LAST_TRIP) {
				// The adapter starts without a cursor; onLoadFinished supplies it. The "name"
				// column fills text1, and "_id" has no target view.
				this.mAdapter = new SimpleCursorAdapter(
					a, R.layout.spinner_item_trip_type, null,
					new String[] { "name", "_id" }, new int[] { android.R.id.text1 }, 0);
				this.mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Loader id 0 is the only loader; onCreateLoader ignores the id.
				getLoaderManager().initLoader(0, null, this);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Activity a = getActivity();

		// Trip types are loaded in ascending id order, so spinner positions follow ids.
		return (a == null) ? null : new CursorLoader(
			a, TripTypes.getInstance(a).getUri(), null, null, null,
			"_id ASC");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		// The manual layout holds only edit fields and shared elements, so the read-only text
		// views stay null and redraw must not touch them when mManual is set.
		if (this.mManual) {
			/*ui with editable form => don't use same layout, use only shared elements*/
			view = inflater.inflate(R.layout.fragment_invoice_form, container, false);

			this.invoiceTitleTv = (TextView) view.findViewById(R.id.invoice_title);

			/*input fields*/
			this.mTripDistanceEt = (EditText) view.findViewById(R.id.trip_distance_field);
			// Each watcher registers itself on its field in its constructor, so no reference needs
			// to be kept.
			new TextChangeWatcher(this.mTripDistanceEt);

			this.mTripFareEt = (EditText) view.findViewById(R.id.trip_fare_field);
			new TextChangeWatcher(this.mTripFareEt);

			this.mTripExtrasEt = (EditText) view.findViewById(R.id.trip_extras_field);
			new TextChangeWatcher(this.mTripExtrasEt);

			this.mTipEt = (EditText) view.findViewById(R.id.tip_field);
			new TextChangeWatcher(this.mTipEt);
			// In the form the tip row is two levels above the field; it gets no click listener
			// here, so the tip dialog is not reachable from the form.
			this.mTipRow = (View) this.mTipEt.getParent().getParent();
		} else {
			view = inflater.inflate(R.layout.fragment_invoice, container, false);

			this.invoiceTitleTv = (TextView) view.findViewById(R.id.invoice_title);

			this.mInvoiceTimestampTv = (TextView) view.findViewById(R.id.invoice_timestamp);
			this.mDriverTv = (TextView) view.findViewById(R.id.driver_name);

			this.mTripStartTv = (TextView) view.findViewById(R.id.trip_start);
			this.mTripEndTv = (TextView) view.findViewById(R.id.trip_end);
			this.mTripDurationTv = (TextView) view.findViewById(R.id.trip_duration);
			this.mTripDistanceTv = (TextView) view.findViewById(R.id.trip_distance);
			this.mTripFareTv = (TextView) view.findViewById(R.id.trip_fare);
			this.mTripExtrasTv = (TextView) view.findViewById(R.id.trip_extras);
			this.mTipTv = (TextView) view.findViewById(R.id.tip);
			this.mTipRow = (View) this.mTipTv.getParent();
			this.mTipRow.setOnClickListener(this);

			this.mVatDataL = view.findViewById(R.id.vat_data);
			this.mVatRateTv = (TextView) view.findViewById(R.id.vat_rate);
			this.mVatAmountTv = (TextView) view.findViewById(R.id.vat_amount);

			this.mInvoiceEorTv = (TextView) view.findViewById(R.id.invoice_eor);
			this.mInvoiceZoiTv = (TextView) view.findViewById(R.id.invoice_zoi);

			// Last-trip style hides timestamp, driver and tax rows and replaces the title.
			if (this.mStyle == STYLE_LAST_TRIP) {
				this.invoiceTitleTv.setText(R.string.Last_Trip);
				ViewHelper.hide(this.mInvoiceTimestampTv);
				ViewHelper.hide(this.mDriverTv.getParent());
				ViewHelper.hide(view.findViewById(R.id.tax_data));
			}
		}

		/*both layouts (editable form or not) share same shared elements*/
		this.mInvoiceIdTv = (TextView) view.findViewById(R.id.invoice_id);
		this.mTripTypeTv = (TextView) view.findViewById(R.id.trip_type);
		this.mCancelsIdTv = (TextView) view.findViewById(R.id.cancels_id);

		this.mTripTypeSp = (Spinner) view.findViewById(R.id.trip_type_spinner);
		if (this.mStyle == STYLE_LAST_TRIP) {
			ViewHelper.hide(this.mTripTypeTv);
			this.mTripTypeSp.setAdapter(this.mAdapter);

			// After recreation the saved type id is applied to the invoice, creating one first if
			// none exists; the saved position is stored before setSelection, so the listener
			// attached next ignores it.
			if (savedInstanceState != null) {
				if (this.invoice == null) {
					setNewInvoice();
				}

				this.invoice.setType(savedInstanceState.getLong(SELECTED_TRIP_TYPE_ID));
				this.mLastSelected = savedInstanceState.getInt(SELECTED_TRIP_TYPE_POS);
				this.mTripTypeSp.setSelection(this.mLastSelected, false);
			}

			this.mTripTypeSp.setOnItemSelectedListener(this);
		} else {
			ViewHelper.hide(this.mTripTypeSp);
		}

		this.tripAmountTv = (TextView) view.findViewById(R.id.trip_amount);

		this.mButtonSignL = (ViewGroup) view.findViewById(R.id.button_sign);
		this.mButtonSignL.setOnClickListener(this);
		this.mSignIconIv = (ImageView) view.findViewById(R.id.button_sign_icon);
		this.mSignNoneTv = (TextView) view.findViewById(R.id.button_sign_none);
		this.mSignCheckIv = (ImageView) view.findViewById(R.id.button_sign_check);
		this.mSignWaitPb = (ProgressBar) view.findViewById(R.id.button_sign_wait);
		this.mSignWaitPb.getIndeterminateDrawable().setColorFilter(this.mBlue, PorterDuff.Mode.SRC_ATOP);

		this.mButtonPrintL = (ViewGroup) view.findViewById(R.id.button_print);
		this.mButtonPrintL.setOnClickListener(this);
		this.mPrintIconIv = (ImageView) view.findViewById(R.id.button_print_icon);
		this.mPrintNoneTv = (TextView) view.findViewById(R.id.button_print_none);
		this.mPrintCheckIv = (ImageView) view.findViewById(R.id.button_print_check);
		this.mPrintWaitPb = (ProgressBar) view.findViewById(R.id.button_print_wait);
		this.mPrintWaitPb.getIndeterminateDrawable().setColorFilter(this.mBlue, PorterDuff.Mode.SRC_ATOP);

		this.mTariffLinearLayout = (LinearLayout) view.findViewById(R.id.tariff_linear_layout);

		// Fills every bound view at once, so the first frame shows placeholders or invoice data
		// rather than layout defaults.
		redraw();

		return view;
	}

	/**
	 * EventBus calls these onEvent methods by parameter type while the fragment is registered
	 * between onStart and onStop; each one acts only when the event's invoice id matches the shown
	 * invoice.
	 */
	public void onEvent(PrintEvent event) {
		if ((this.invoice != null) && this.invoice.getId().equals(event.invoiceId)) {
			/*set print cell to wait spinner, progress bar*/
			setPrint(State.WAIT);
		}
	}

	/**
	 * The invoice is reloaded from the store so the view shows its saved print state before the
	 * indicator is set.
	 */
	public void onEvent(PrintedEvent event) {
		if ((this.invoice != null) && this.invoice.getId().equals(event.invoiceId)) {
			Activity a = getActivity();

			if (a != null) {
				/*reload invoice from DB*/
				Invoice newInvoice = Invoices.getInstance(a).get(event.invoiceId);
				setInvoice(newInvoice);

				if (event.status) {
					/*show print success*/
					setPrint(State.SUCCESS);

					/*close invoice if this fragment has an editable form*/
					if (this.mManual) {
						// In the manual form a successful print clears the invoice, resetting the
						// form for the next trip; setInvoice redraws, and the print indicator goes
						// back to UNTRIED.
						setInvoice(null);
					}
				} else {
					/*show print failure*/
					setPrint(State.FAILED);
				}
			}
		}
	}

	public void onEvent(InvoiceChangedEvent event) {
		if ((this.invoice != null) && this.invoice.getId().equals(event.invoice.getId())) {
			setInvoice(event.invoice);
		}
	}

	public void onEvent(SignInvoiceEvent event) {
		if ((this.invoice != null) && this.invoice.getId().equals(event.invoice.getId())) {
			/*set sign cell to have wait spinner*/
			setSign(State.WAIT);
		}
	}

	/**
	 * Sign success is decided by whether the returned invoice carries a non-empty EOR.
	 */
	public void onEvent(SignedEvent event) {
		if ((this.invoice != null) && this.invoice.getId().equals(event.invoice.getId())) {
			setInvoice(event.invoice);

			setSign((TextUtils.isEmpty(event.invoice.getEor())) ? State.FAILED : State.SUCCESS);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (this.mLastSelected == position) {
			return;
		}
		this.mLastSelected = position;

		// In the manual form a trip-type change creates the invoice if none exists; only outside
		// manual mode is the change saved at once.
		if (this.mManual && (this.invoice == null)) {
			setNewInvoice();
		}

		if (this.invoice != null) {
			this.invoice.setType(id);
			if (! this.mManual) {
				this.invoice.save();
			}
		}

		/*update manual form*/
		if (this.mManual && (this.invoice != null)) {
			redraw();
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the previous cursor, which is closed here; the spinner selection
		// is then matched to the invoice's type now that rows exist.
		Cursor old = this.mAdapter.swapCursor(data);
		if (old != null) {
			old.close();
		}

		setType();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds no reference to closed data.
		Cursor c = this.mAdapter.swapCursor(null);
		if (c != null) {
			c.close();
		}
	}

	/**
	 * With no row selected, the invoice falls back to the normal trip type and is saved.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		if (this.invoice != null) {
			/*store trip type 1 in DB*/
			this.invoice.setType(TripTypes.TYPE_NORMAL).save();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		redraw();

		if ((this.mStyle == STYLE_LAST_TRIP)) {
			// The tip row is visible only when tips are enabled and their style is in-app;
			// Metadata settings may have changed while paused.
			ViewHelper.toggle(this.mTipRow, (this.mMetadata.showTips() && (this.mMetadata.getTipsStyle() == Metadata.TIPS_STYLE_IN_APP)));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Position and row id are both kept: the id restores the invoice's type, the position
		// restores the spinner selection.
		outState.putInt(SELECTED_TRIP_TYPE_POS, this.mTripTypeSp.getSelectedItemPosition());
		outState.putLong(SELECTED_TRIP_TYPE_ID, this.mTripTypeSp.getSelectedItemId());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registration is tied to the visible lifetime, so sign and print replies that arrive
		// while stopped are not delivered here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * Central refresh, called after every invoice change. The read-only layout returns early after
	 * the tariff rows; the manual form falls through to set the edit fields' read-only state.
	 */
	public void redraw() {
		/*editable form stays editable unless signed or printed*/
		boolean readOnly = false;

		if (this.invoice == null) {
			this.mInvoiceIdTv.setText(R.string._empty_);
			this.mTripTypeTv.setText(getString(R.string.Normal_trip));
			if (this.mCancelsIdTv != null) {
				ViewHelper.hide(this.mCancelsIdTv.getParent());
			}

			if (this.mStyle == STYLE_LAST_TRIP) {
				this.mLastSelected = 0;
				this.mTripTypeSp.setSelection(0, true);
			}

			// En dashes stand in for the amount until an invoice exists.
			this.tripAmountTv.setText(getString(R.string._Euro, "\u2013.\u2013"));

			setSign(State.UNTRIED);
			setPrint(State.UNTRIED);

			if (! this.mManual) {
				/*fill form with dashes*/
				this.mInvoiceTimestampTv.setText(R.string._empty_);
				this.mDriverTv.setText(R.string._empty_);
				this.mTripStartTv.setText(R.string._empty_clock_);
				this.mTripEndTv.setText(R.string._empty_clock_);
				this.mTripDurationTv.setText(getString(R.string._m, "\u2013"));
				this.mTripDistanceTv.setText(getString(R.string._km, "\u2013"));
				this.mTripFareTv.setText(getString(R.string._Euro, "\u2013.\u2013"));
				this.mTripExtrasTv.setText(getString(R.string._Euro, "\u2013.\u2013"));

				this.mTipTv.setText(getString(R.string._Euro, "\u2013.\u2013"));

				// Without an invoice the VAT row depends on the configured rate; a rate of 0.22 is
				// passed as 22 to the percent string.
				if (this.mMetadata.getVatRate() > 0) {
					ViewHelper.show(this.mVatDataL);
					this.mVatRateTv.setText(getString(R.string._percent, Formatter.currency(100 * this.mMetadata.getVatRate())));
					this.mVatAmountTv.setText(getString(R.string._Euro, "\u2013.\u2013"));
				} else {
					ViewHelper.hide(this.mVatDataL);
				}

				this.mInvoiceEorTv.setText(R.string._empty_);
				this.mInvoiceZoiTv.setText(R.string._empty_);

				setupTariffsLayout();

				return;
			} else {
				// Null text empties the fields; each watcher then parses 0 with no invoice and
				// does nothing.
				this.mTripDistanceEt.setText(null);
				this.mTripFareEt.setText(null);
				this.mTripExtrasEt.setText(null);
				this.mTipEt.setText(null);
			}
		} else {
			Trip trip = this.invoice.getTrip();
			this.mInvoiceIdTv.setText(this.invoice.getId());

			setType();

			if (this.mCancelsIdTv != null) {
				if (this.invoice.getCancels() == null) {
					ViewHelper.hide(this.mCancelsIdTv.getParent());
				} else {
					this.mCancelsIdTv.setText(this.invoice.getCancels().getId());
					ViewHelper.show(this.mCancelsIdTv.getParent());
				}
			}

			this.tripAmountTv.setText(getString(R.string._Euro, Formatter.currency(this.invoice.getTotal())));

			// Indicator states are derived from stored data, so an earlier FAILED or WAIT is
			// replaced on every redraw.
			setSign((TextUtils.isEmpty(this.invoice.getEor())) ? State.UNTRIED : State.SUCCESS);
			setPrint((this.invoice.getPrinted() == null) ? State.UNTRIED : State.SUCCESS);

			if (! this.mManual) {
				/*fill form with real data*/
				this.mInvoiceTimestampTv.setText(Formatter.timestamp(this.invoice.getTimestamp()));

				Driver driver = this.invoice.getDriver();
				this.mDriverTv.setText((driver == null) || TextUtils.isEmpty(driver.getName()) ? getString(R.string._empty_) : driver.getName());

				// Start, end and duration rows are hidden for manually entered invoices.
				ViewHelper.toggle(this.mTripStartTv.getParent(), ! this.invoice.isManual());
				ViewHelper.toggle(this.mTripEndTv.getParent(), ! this.invoice.isManual());
				ViewHelper.toggle(this.mTripDurationTv.getParent(), ! this.invoice.isManual());

				/*write time if trip happened on same day, otherwise write timestamp*/
				this.mTripStartTv.setText((isSameDayAsInvoiceTs(trip.getTimeStart(), this.invoice.getTimestamp()) ? Formatter.time(trip.getTimeStart()) : Formatter.timestamp(trip.getTimeStart())));
				this.mTripEndTv.setText((isSameDayAsInvoiceTs(trip.getTimeEnd(), this.invoice.getTimestamp()) ? Formatter.time(trip.getTimeEnd()) : Formatter.timestamp(trip.getTimeEnd())));
				final long durationM = trip.getDuration();
				// Durations under 60 use the minutes string; 135 becomes the hours-minutes string
				// with 2 and 15.
				this.mTripDurationTv.setText(durationM < 60 ? getString(R.string._m, Formatter.integer(durationM)) : getString(R.string._h_m, Formatter.integer(durationM / 60), Formatter.integer(durationM % 60)));
				this.mTripDistanceTv.setText(getString(R.string._km, Formatter.decimal1(trip.getDistance())));
				this.mTripFareTv.setText(getString(R.string._Euro, Formatter.currency(trip.getFare())));
				this.mTripExtrasTv.setText(getString(R.string._Euro, Formatter.currency(trip.getExtras())));
				// A stored tip always shows its row; without one the row follows the same tips
				// setting as onResume.
				if (this.invoice.getTip() != null) {
					this.mTipTv.setText(getString(R.string._Euro, Formatter.currency(this.invoice.getTip().doubleValue())));
					ViewHelper.show(this.mTipRow);
				} else {
					this.mTipTv.setText(getString(R.string._Euro, "\u2013.\u2013"));
					ViewHelper.toggle(this.mTipRow, ((this.mStyle == STYLE_LAST_TRIP) && this.mMetadata.showTips() && (this.mMetadata.getTipsStyle() == Metadata.TIPS_STYLE_IN_APP)));
				}

				/*VAT rate is shown in percent*/
				ViewHelper.show(this.mVatDataL);
				this.mVatRateTv.setText(getString(R.string._percent, Formatter.currency(100 * this.invoice.getVatRate())));
				this.mVatAmountTv.setText(getString(R.string._Euro, Formatter.currency(this.invoice.getContainedVatAmount())));

				this.mInvoiceEorTv.setText(TextUtils.isEmpty(this.invoice.getEor()) ? getString(R.string._empty_) : this.invoice.getEor());
				this.mInvoiceZoiTv.setText(TextUtils.isEmpty(this.invoice.getZoi()) ? getString(R.string._empty_) : this.invoice.getZoi());

				setupTariffsLayout();

				return;
			} else {
				/*fill form with values from trip*/
				updateIfChanged(this.mTripDistanceEt, (trip.getDistance() == 0) ? null : trip.getDistance());
				updateIfChanged(this.mTripFareEt, (trip.getFare() == 0) ? null : trip.getFare());
				updateIfChanged(this.mTripExtrasEt, (trip.getExtras() == 0) ? null : trip.getExtras());

				if (this.invoice.getTip() != null) {
					updateIfChanged(this.mTipEt, this.invoice.getTip());
					ViewHelper.show(this.mTipRow);
				} else {
					updateIfChanged(this.mTipEt, null);
					ViewHelper.toggle(this.mTipRow, ((this.mStyle == STYLE_LAST_TRIP) && this.mMetadata.showTips() && (this.mMetadata.getTipsStyle() == Metadata.TIPS_STYLE_IN_APP)));
				}

				/*if not printed or signed, let editable form remain editable*/
				readOnly = ! TextUtils.isEmpty(this.invoice.getEor())
				        || (this.invoice.getPrinted() != null);
			}
		}

		this.mTripDistanceEt.setReadOnly(readOnly);

		this.mTripFareEt.setReadOnly(readOnly);

		this.mTripExtrasEt.setReadOnly(readOnly);

		this.mTipEt.setReadOnly(readOnly);

		setTariffsReadOnly(readOnly);

		/*rebuild the tariff selection*/
		setupTariffsLayout();
	}

	/**
	 * Replaces the shown invoice, which may be null, and redraws every view from it.
	 */
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
		redraw();
	}

	/**
	 * Exactly one of the none text, check icon and wait spinner is visible per state; WAIT leaves
	 * the icon colour as it was.
	 */
	public void setPrint(State state) {
		switch (state) {
		case FAILED:
			this.mPrintIconIv.setColorFilter(this.mRed);
			this.mPrintNoneTv.setTextColor(this.mRed);
			new ViewHelper(this.mPrintNoneTv).show().setView(this.mPrintCheckIv).hide().setView(this.mPrintWaitPb).hide();
			break;
		case WAIT:
			new ViewHelper(this.mPrintNoneTv).hide().setView(this.mPrintCheckIv).hide().setView(this.mPrintWaitPb).show();
			break;
		case SUCCESS:
			this.mPrintIconIv.setColorFilter(this.mGreen);
			new ViewHelper(this.mPrintNoneTv).hide().setView(this.mPrintCheckIv).show().setView(this.mPrintWaitPb).hide();
			break;
		case UNTRIED:
		default:
			this.mPrintIconIv.setColorFilter(this.mBlack);
			this.mPrintNoneTv.setTextColor(this.mBlack);
			new ViewHelper(this.mPrintNoneTv).show().setView(this.mPrintCheckIv).hide().setView(this.mPrintWaitPb).hide();
			break;
		}
	}

	/**
	 * Same mapping as setPrint, for the sign cell.
	 */
	public void setSign(State state) {
		switch (state) {
		case FAILED:
			this.mSignIconIv.setColorFilter(this.mRed);
			this.mSignNoneTv.setTextColor(this.mRed);
			new ViewHelper(this.mSignNoneTv).show().setView(this.mSignCheckIv).hide().setView(this.mSignWaitPb).hide();
			break;
		case WAIT:
			new ViewHelper(this.mSignNoneTv).hide().setView(this.mSignCheckIv).hide().setView(this.mSignWaitPb).show();
			break;
		case SUCCESS:
			this.mSignIconIv.setColorFilter(this.mGreen);
			new ViewHelper(this.mSignNoneTv).hide().setView(this.mSignCheckIv).show().setView(this.mSignWaitPb).hide();
			break;
		case UNTRIED:
		default:
			this.mSignIconIv.setColorFilter(this.mBlack);
			this.mSignNoneTv.setTextColor(this.mBlack);
			new ViewHelper(this.mSignNoneTv).show().setView(this.mSignCheckIv).hide().setView(this.mSignWaitPb).hide();
			break;
		}

		// The activity is asked to rebuild its options menu after each sign state change.
		Activity a = getActivity();
		if (a != null) {
			a.invalidateOptionsMenu();
		}
	}

	/**
	 * Copies each edited form value into the invoice and redraws, so the total shown follows
	 * typing.
	 */
	private class TextChangeWatcher implements TextWatcher {
		private final EditText et;

		TextChangeWatcher(EditText editText) {
			this.et = editText;
			editText.addTextChangedListener(this);
		}

		public void afterTextChanged(final Editable s) {
			/*store form value in the invoice*/
			double newValue = Formatter.parseValueWithUnknownDecimalSeparatorType(s.toString());

			// Input that parses to 0 while no invoice exists is ignored, so clearing an empty form
			// never creates one; any other input creates the invoice on first use.
			if ((newValue != 0) || (InvoiceFragment.this.invoice != null)) {
				if (InvoiceFragment.this.invoice == null) {
					setNewInvoice();
				}

				// The changed field is told apart by identity against the four form fields.
				if (this.et.equals(InvoiceFragment.this.mTripDistanceEt)) {
					InvoiceFragment.this.invoice.setDistance(newValue);
				} else if (this.et.equals(InvoiceFragment.this.mTripFareEt)) {
					InvoiceFragment.this.invoice.setFare(InvoiceFragment.this.mLastTotalRevenue, newValue);
				} else if (this.et.equals(InvoiceFragment.this.mTripExtrasEt)) {
					InvoiceFragment.this.invoice.setExtras(newValue);
				} else if (this.et.equals(InvoiceFragment.this.mTipEt)) {
					// A tip of 0 is stored as no tip.
					InvoiceFragment.this.invoice.setTip((newValue == 0) ? null : newValue);
				}

				// Redraw writes the fields back through updateIfChanged, which skips the field
				// being typed in because its value already matches.
				InvoiceFragment.this.redraw();
			}
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count,
		        final int after) {
		}

		public void onTextChanged(final CharSequence s, final int start, final int before,
		        final int count) {
		}
	}

}

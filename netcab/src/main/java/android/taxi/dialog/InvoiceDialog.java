/*
 * Builds, fiscalises and prints a taxi-ride invoice in a full-screen dialog. The same dialog lets
 * the driver view, print and reset daily fiscal statistics and fetch duplicates of earlier
 * documents. An invoice arrives through the constructor or is rebuilt by ReCalculateInvoiceItems
 * from the entered value, distance and tariff, while ReCalculateTaxItems and
 * CalculateDiscountedTaxItems fill its tax breakdown. Confirming checks customer details and hands
 * the invoice to SendInvoiceData, which calls the fiscal register service, falls back to offline
 * generation when that is enabled, and prepares a print Message that onBtnPrint sends through the
 * service Messenger. Fields such as gInvoice, invoiceOK, printingMessage and
 * invoiceConfirmationWasTried carry state between these steps, and the static isRequestSent flag
 * lets only one send run at a time across all dialog instances.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.fiscal.FURS;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.FiscalRegisterService;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.fiscal.OfflineFiscalHandler;
import android.taxi.fiscal.Product;
import android.taxi.fiscal.Tax;
import android.taxi.fiscal.TaxRate;
import android.taxi.fiscal.Zoi;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.InvoiceCompanySearchRequestData;
import android.taxi.model.InvoiceCompanySearchResponseData;
import android.taxi.model.Model;
import android.taxi.payment.PaymentType;
import android.taxi.printing.PrintService;
import android.taxi.service.NetCabService;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.GetCompanyInfoByVatNumber;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;
import android.taxi.util.QRCodeGenerator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class InvoiceDialog extends TaxiDialog {

    private static final String TAG = "InvoiceDialog";

    /**
     * First job taken from Model, loaded in onCreate and loaded again in ShowCustomerDetails. It
     * supplies the voucher price, the ride-info panel, the company data and the order-form remark
     * fallback, so it may be null when there is no job.
     */
    private Target target;
    /**
     * Target passed to the constructor. Only onAttachedToWindow reads it, to choose the initial
     * payment type and tariff.
     */
    private Target gTarget;
    private Spinner spTariff;
    private Spinner spPaymentType;
    private EditText etDistance;
    private EditText etValue;
    private ProgressBar progressBar1;
    private RelativeLayout invoice_layout;
    private TextView tvPreviewItemsTag;
    private TextView tvPreviewDiscountTag;
    private TextView tvPreviewDiscountValue;
    private ScrollView llDisplay;
    private RelativeLayout confirmDialog;
    private Button btnConfirmDialog;
    private Button btnCancelDialog;
    private Button showDailyReportEnd;
    private Button showDailyReportConfirm;
    private Button showDailyReportCancel;
    private RelativeLayout showDailyReportLayout;
    private RelativeLayout showCustomerDetailLayout;
    private ImageButton ivDailyStatistics;
    private ImageButton ivDailyStatisticsTaximeter;
    private ImageButton ivShowRideDetails;
    private ImageButton ivShowAllFiscalDuplicates;
    private RelativeLayout rideInfoLayout;
    private RelativeLayout allFiscalDuplicatesLayout;
    private LinearLayout llConfirmDuplicate;
    private LinearLayout llCloseAllDuplicates;
    private Button llCloseRideInfo;
    private Spinner spInvoiceYear;
    private Button llTestPrint;

    private TextView tvTitle;
    private EditText etTitle;
    private EditText etAddress;
    private EditText etPost;
    private EditText etVatNumber;
    private TextView tvCustomerDetail;

    private TextView tvPreviewCustomerTitle;
    private TextView tvPreviewCustomerAddress;
    private TextView tvPreviewCustomerPost;
    private TextView tvPreviewCustomerVATNumber;

    private RelativeLayout rlCustomerDetailPreview;
    private RelativeLayout rlCustomerDetail;

    private ImageButton editCustomerDetailsFromCustomerDetailsPreview;
    private ImageButton checkVatNumberDataButton;

    private TextView invoiceConfirmedTextView;
    private ImageView invoiceConfirmedStatusImage;

    /**
     * Records whether the customer panel was the last one shown, so showReport hides it and
     * hideReport restores it instead of the invoice layout.
     */
    private boolean isLastViewCustomerDetail = false;

    public int connect = 1;

    /**
     * Both flags are saved by showConfirmPopup before it hides the invoice and report layouts, and
     * read by hideConfirmPopup to reopen only the layouts that were visible.
     */
    private boolean invoiceVisible = false;
    private boolean reportVisible = false;

    private Button btnAddManual;
    private Button btnConfirm;
    private Button btnCancel;
    private Button btnPrint;

    private Spinner spDocumentType;
    private ScrollView voucher_layout_main;
    private LinearLayout voucher_layout;
    private EditText etVoucher;
    private ImageButton remove_voucher;
    private View childLayout;
    LayoutInflater inflater;
    /**
     * Number of voucher rows on screen. Row n (the n-th added) has its text view id renamed to
     * 100+n and its remove button id to 300+n, which removeVoucher and handleValidInvoiceData rely
     * on to find rows by id.
     */
    private int vouchers = 0;
    /**
     * Tariff spinner entries. Positions 0 to 3 are tariffs "1" to "4", and position 4 is the
     * fixed-price entry that ReCalculateInvoiceItems matches by its text and that hides the
     * distance input (position > 3).
     */
    private String[] tariff = {"1", "2", "3", "4", "Dogovor"};
    /**
     * Document type spinner entries. The selected position plus one becomes the document type of a
     * duplicate request, the same 1 to 3 values the report text uses to choose a number prefix.
     */
    private String[] docType = {"Racun", "Narocilnica", "Moneta",};
    /**
     * True when gInvoice matches the current inputs. It turns false after a failed recalculation
     * or when voucher mode opens on an existing invoice, which makes onBtnConfirm rebuild the
     * invoice before sending it.
     */
    private boolean invoiceOK = true;
    /**
     * Lets the tariff spinner's selection callback skip one rebuild of the items. The callback
     * rebuilds only when this is true and then sets it to true, so a false value swallows exactly
     * one selection event.
     */
    private boolean recalculate = false;
    /**
     * Set once the server or offline mode has accepted an invoice. While true, failure paths leave
     * the tariff and payment spinners disabled so the issued invoice cannot be changed.
     */
    private boolean hasAlreadyBeenPrinted = false;

    /**
     * Set before a duplicate is sent from the report or the duplicate panel. hideReport uses it,
     * together with hasAlreadyBeenPrinted, to decide whether to unlock the spinners again.
     */
    private boolean isDuplicatePrint = false;
    /**
     * Set by onBtnConfirm. When a send succeeds while this is still false, the send must have come
     * from onBtnPrint, so SendInvoiceData.onPostExecute sets it and prints right away.
     */
    private boolean invoiceConfirmationWasTried = false;
    /**
     * True when the first item of the incoming invoice has type 4. onAttachedToWindow then selects
     * the fixed-price tariff entry (index 4).
     */
    private boolean isFixedPrice = false;

    /**
     * Counts getView calls across every item adapter this dialog creates and is never reset. The
     * first three calls show the register's rate; later calls show values.get(count % 3). For
     * example, the fourth call (count 3) shows item 0's rate.
     */
    private int firstLoadCount = 0;
    private Context ctx;

    /**
     * Print request built in the background by SendInvoiceData and sent later by onBtnPrint, which
     * clears it after sending. onBtnConfirm also clears it so that a stale message is not
     * reprinted.
     */
    private Message printingMessage;
    /**
     * mService receives the requests (print, test print, codes 26 and 27), and mServiceResponse is
     * attached as replyTo so the service can answer the caller.
     */
    private Messenger mService, mServiceResponse;
    private Invoice gInvoice;
    public boolean manual;
    /**
     * Discounted fare handed in for manual invoices. A value of -1 or below means no discount, and
     * it is used only when gInvoice is null and manual is set.
     */
    private double fareWithDiscountAndManualInvoice;
    /**
     * Tariff number parsed from the trip record's trip type; it falls back to 0 when that text is
     * not a number.
     */
    private int detectedTariff;
    /**
     * Initial payment type chosen in onAttachedToWindow. The payment adapter keeps position 4
     * (type 5) enabled only when this is 5.
     */
    private int paymentTypeForAdapterDisabling = 0;
    /**
     * Tariff id from the job. A value from 1 up to the spinner size selects spinner index idTariff
     * - 1; 0 means no preset.
     */
    private int idTariff = 0;

    /**
     * When true, SendInvoiceData calls onBtnPrint itself from the background as soon as the print
     * message is ready. The report's print button sets it; onBtnConfirm and onBtnPrint clear it.
     */
    private boolean printInvoiceFromReport = false;
    /**
     * Static, so it is shared across all dialog instances. SendInvoiceData reads and sets it under
     * a lock on InvoiceDialog.class, which makes any send that starts while another is running
     * skip itself; the running task clears it in onPostExecute.
     */
    private static boolean isRequestSent = false;

    /**
     * Switches the form into voucher entry. The value field becomes read-only, distance goes to 0,
     * earlier voucher rows are removed, the count is reset and the add button is wired. Called for
     * payment type 5 from onAttachedToWindow and from the payment spinner, so choosing type 5
     * again clears existing vouchers.
     */
    private void voucherSelected() {
        etValue.setFocusable(false);
        etDistance.setText("0");
        voucher_layout_main.setVisibility(View.VISIBLE);
        voucher_layout = findViewById(R.id.voucher_layout);
        // addVoucher inserts new rows at index 0, so the first `vouchers` children are exactly the
        // voucher rows, and removing index 0 that many times clears them all.
        for (int k = 0; k < vouchers; k++)
            voucher_layout.removeViewAt(0);
        vouchers = 0;
        etVoucher = findViewById(R.id.voucher);
        etVoucher.requestFocus();
        ImageButton add_voucher = findViewById(R.id.add_voucher);

        add_voucher.setOnClickListener(v -> addVoucher());
    }

    /**
     * Adds one voucher row from the entry field and sets the value to voucher price times voucher
     * count, or shows the error text when the entry is empty.
     */
    private void addVoucher() {

        TextView error = findViewById(R.id.tvErrorMessage);
        error.setVisibility(View.GONE);
        if (etVoucher.getText().toString().compareTo("") != 0) {

            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childLayout = inflater.inflate(R.layout.voucher_item, null);
            // Inserted at index 0, so the newest row sits at the top and row n ends up at index
            // vouchers - n.
            voucher_layout.addView(childLayout, 0);

            vouchers++;
            // The rows added earlier had their ids renamed, so the only view still carrying
            // R.id.voucherText (and, below, R.id.remove_voucher) is the row just inflated.
            TextView vouch = (TextView) findViewById(R.id.voucherText);
            vouch.setId(vouchers + 100);
            vouch.setText(etVoucher.getText().toString());
            etVoucher.setText("");

            // 4.6 is used only when there is no target. Example: price 4.6 with 3 vouchers gives
            // round(1380) / 100 = 13.8.
            float voucherValue = (float) 4.6;
            if (target != null)
                voucherValue = target.getVoucherPrice();

            // A NaN voucher price makes Math.round return 0, so the value shows 0.0, and the field
            // is made editable for the driver to type the amount.
            if (target != null && Float.isNaN(target.getVoucherPrice()))
                etValue.setFocusable(true);

            etValue.setText(String.valueOf(Math.round(voucherValue * vouchers * 100) / 100f));
            remove_voucher = findViewById(R.id.remove_voucher);
            remove_voucher.setId(vouchers + 300);

            // The button id read here is 300+n after renaming, which is the form removeVoucher
            // expects.
            remove_voucher.setOnClickListener(v -> removeVoucher(v.getId()));
        } else {
            error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the row whose remove button has id j = 300+n, at child index vouchers - n. It then
     * renumbers every later row down by one so the ids stay 101..100+count and 301..300+count, and
     * recomputes the value. Example: with 3 rows, removing id 301 drops index 2, and rows 2 and 3
     * become 1 and 2.
     */
    private void removeVoucher(int j) {
        voucher_layout.removeViewAt(vouchers - j + 300);
        for (int k = 1; k <= vouchers; k++) {
            if (k > j - 300) {
                TextView vouch = (TextView) findViewById(k + 100);
                vouch.setId(k - 1 + 100);
                remove_voucher = findViewById(k + 300);
                remove_voucher.setId(k - 1 + 300);
            }
        }
        // The count must drop only after the renumbering loop, which iterates up to the old count.
        vouchers--;
        // Same pricing as addVoucher. Removing the last voucher leaves the value at 0.0.
        float voucherValue = (float) 4.6;
        if (target != null)
            voucherValue = target.getVoucherPrice();
        etValue.setText(String.valueOf(Math.round(voucherValue * vouchers * 100) / 100f));
    }

    /**
     * Replaces gInvoice.taxItems with a single entry computed from the discounted total. The
     * caller must have checked that gInvoice is not null; when the register is null, the existing
     * tax items are kept.
     */
    private void CalculateDiscountedTaxItems() {


        FiscalRegister fr = Model.getFiscalRegister();
        if (fr != null) {

            // The per-rate breakdown from ReCalculateTaxItems is discarded, because after a
            // discount only the discounted amount is taxed.
            gInvoice.taxItems = new ArrayList<InvoiceTaxItem>();

            if (fr.LegalEntityTaxableEntity) {
                InvoiceTaxItem ti = new InvoiceTaxItem();
                ti.taxRate = fr.LegalEntityTaxableEntityTaxRate.toPlainString();
                // Net = gross / (1 + rate/100), keeping scale 4 with HALF_UP. Example: 12.00 at 22
                // gives 122.0000 / 100 = 1.2200, and 12.0000 / 1.2200 = 9.8361.
                ti.taxableAmount = (BigDecimal.valueOf(gInvoice.getAmountWithDiscount()).setScale(4, RoundingMode.HALF_UP))
                        .divide(fr.LegalEntityTaxableEntityTaxRate.setScale(4, RoundingMode.HALF_UP)
                                .add(new BigDecimal("100")).divide(new BigDecimal("100"), RoundingMode.HALF_UP), RoundingMode.HALF_UP);
                // Tax is taken from the rounded net, so 9.8361 × 0.2200 = 2.16394200, and net plus
                // tax can differ from the gross in the last digits.
                ti.taxAmount = ti.taxableAmount.multiply(fr.LegalEntityTaxableEntityTaxRate.setScale(4, RoundingMode.HALF_UP).divide(new BigDecimal("100"), RoundingMode.HALF_UP));
                gInvoice.taxItems.add(ti);
            } else {
                // Register not liable for tax: one item at rate "0" holds the full discounted
                // amount as taxable, with zero tax.
                InvoiceTaxItem ti = new InvoiceTaxItem();
                ti.taxRate = "0";
                ti.taxableAmount = BigDecimal.valueOf(gInvoice.getAmountWithDiscount());
                ti.taxAmount = new BigDecimal("0");
                gInvoice.taxItems.add(ti);
            }
        }
    }

    /**
     * Shows each invoice line with its title, amount and value, plus a tax-rate field that
     * suggests rates from Model.getTaxRateList. Choosing a suggestion, or leaving the field after
     * editing, writes the rate into the item and reruns ReCalculateTaxItems on gInvoice.
     */
    private class InvoiceItemsArrayAdapter extends ArrayAdapter<InvoiceItem> {

        private final Context context;
        private final ArrayList<InvoiceItem> values;

        InvoiceItemsArrayAdapter(Context context, ArrayList<InvoiceItem> values) {
            // Resource -1 is passed because getView inflates its own layout and never uses the
            // adapter's default one.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.dialog_invoice_invoice_preview_item, parent, false);


            TextView tvItemTitle = (TextView) view.findViewById(R.id.tvItemTitle);
            TextView tvItemAmount = (TextView) view.findViewById(R.id.tvItemAmount);
            TextView tvItemValue = (TextView) view.findViewById(R.id.tvItemValue);

            final AutoCompleteTextView tvItemTaxRate = (AutoCompleteTextView) view.findViewById(R.id.tvItemTaxRate);

            ArrayList<String> mItems = new ArrayList<String>();
            // Suggestions are the configured rates rounded to 2 decimals, for example 22 becomes
            // "22.00". The list stays empty when Model has no rate list.
            if (Model.getTaxRateList() != null) {
                for (TaxRate tx : Model.getTaxRateList()) {
                    mItems.add(tx.TaxRateValue.setScale(2, RoundingMode.HALF_UP).toString());
                }
            }
            ArrayAdapter<String> tArrayAdapter = new ArrayAdapter<String>(context,
                    R.layout.netcab_spinner_item_xs, R.id.tvSpinnerItemTitle, mItems);

            tvItemTaxRate.setAdapter(tArrayAdapter);

            // The fiscal register must be non-null here. Locale.UK makes the decimal separator a
            // dot, for example "22.00".
            String newTax = String.format(Locale.UK, "%.2f", Model.getFiscalRegister().LegalEntityTaxableEntityTaxRate);

            // The first three rows shown get the register default. Later rows read
            // values.get(firstLoadCount % 3), and any failure there falls back to item 0's rate.
            if(firstLoadCount < 3)
            {
                tvItemTaxRate.setText(newTax);
            }
            else
            {
                try {
                    newTax = String.format(Locale.UK, "%.2f", values.get(firstLoadCount % 3).taxRate);
                } catch (Exception e) {
                    // something has gone wrong
                    NetCabService.getClassLogger(InvoiceDialog.class)
                            .error("Next item not found, setting to first item", e);
                    newTax = String.format(Locale.UK, "%.2f", values.get(0).taxRate);
                }
                tvItemTaxRate.setText(newTax);
            }
            // Incremented on every getView, so redraws of the list go through the modulo branch
            // above.
            firstLoadCount++;

            // Threshold 0 together with the touch and text listeners keeps the suggestion dropdown
            // open without typing.
            tvItemTaxRate.setThreshold(0);
            tvItemTaxRate.setOnTouchListener((view1, motionEvent) -> {
                tvItemTaxRate.showDropDown();
                return false;
            });

            // The view's tag holds the previous focus state. A commit happens only when focus is
            // lost after it was held, and the new BigDecimal throws NumberFormatException on text
            // that is not a number.
            tvItemTaxRate.setOnFocusChangeListener((view1, b) -> {
                if (tvItemTaxRate.getTag() != null && (boolean) tvItemTaxRate.getTag()) {
                    if (!b) {
                        values.get(position).taxRate = new BigDecimal(tvItemTaxRate.getText().toString());
                        gInvoice = ReCalculateTaxItems(gInvoice, Model.getFiscalRegister());
                    }
                }

                tvItemTaxRate.setTag(b);
            });

            tvItemTaxRate.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    tvItemTaxRate.showDropDown();
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    tvItemTaxRate.showDropDown();
                }

                public void afterTextChanged(Editable s) {
                    tvItemTaxRate.showDropDown();
                }
            });

            // Choosing a suggestion fills the text first, so the text is parsed as the item's new
            // rate and the tax breakdown is recomputed at once.
            tvItemTaxRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    values.get(position).taxRate = new BigDecimal(tvItemTaxRate.getText().toString());
                    gInvoice = ReCalculateTaxItems(gInvoice, Model.getFiscalRegister());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // When the first job has a default tax rate, the field shows that rate and is locked;
            // otherwise the field is hidden.
            if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null && Model.getMyJobsAtPosition(0).getDefaultTaxRate() != null) {
                tvItemTaxRate.setVisibility(View.VISIBLE);
                tvItemTaxRate.setText(String.format(Locale.UK, "%.2f", Model.getMyJobsAtPosition(0).getDefaultTaxRate().setScale(2, RoundingMode.HALF_UP)));
                tvItemTaxRate.setEnabled(false);
            } else
                tvItemTaxRate.setVisibility(View.GONE);

            // Item fields are filled last, after the listeners are wired; amount and value are
            // rounded to 2 decimals for display.
            InvoiceItem item = values.get(position);

            tvItemTitle.setText(item.title);
            tvItemAmount.setText(item.amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
            tvItemValue.setText(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString());

            // The row whose title contains "ilom" copies its amount, at 3 decimals, into the
            // distance input, so a later manual recalculation starts from that figure.
            if (item.title.contains("ilom"))
                etDistance.setText(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString());

            return view;
        }
    }

    /**
     * Stores the invoice, target, Messenger pair, manual flag and discounted fare, stretches the
     * window to full screen, and precomputes discount tax items. The views are bound later in
     * onCreate.
     */
    public InvoiceDialog(@NonNull Context context, int themeResId, boolean cancelable, Invoice invoice, Target t, Messenger mService, Messenger mServiceResponse, boolean manual, double fareWithDiscount) {
        super(context, themeResId, R.layout.dialog_invoice, cancelable, TaxiDialogType.Invoice);
        this.ctx = context;
        gInvoice = invoice;
        gTarget = t;
        this.mService = mService;
        this.mServiceResponse = mServiceResponse;
        this.manual = manual;
        this.fareWithDiscountAndManualInvoice = fareWithDiscount;

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);

        // A non-null invoice must have at least one item, because item 0 decides whether the price
        // is fixed (type 4).
        if (invoice != null && gInvoice.items.get(0).invoiceItemType == 4)
            isFixedPrice = true;

        // An amount with discount of 0 or more means a discount is set, so the tax breakdown is
        // rebuilt from that amount.
        if (gInvoice != null && gInvoice.getAmountWithDiscount() >= 0)
            CalculateDiscountedTaxItems();

        // No print request exists until SendInvoiceData prepares one.
        printingMessage = null;
    }

    /**
     * Fills the spinner adapters and picks the default payment type and tariff from gTarget, the
     * trip record and the incoming invoice. It then shows either the invoice preview or the
     * manual-entry panel. It uses the spinners that onCreate binds.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ArrayAdapter<String> tArrayAdapter = new ArrayAdapter<String>(ctx, R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, tariff);
        this.spTariff.setAdapter(tArrayAdapter);

        // The adapter is subclassed only to disable entry 4 (payment type 5) unless the preset
        // payment type is 5.
        ArrayAdapter<String> ptArrayAdapter = new ArrayAdapter<String>(ctx,
                R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, ctx.getResources().getStringArray(R.array.invoice_payment_type_array)) {
            @Override
            public boolean isEnabled(int position) {
                return position != 4 || paymentTypeForAdapterDisabling == 5;
            }
        };
        this.spPaymentType.setAdapter(ptArrayAdapter);

        ArrayAdapter<String> ddArrayAdapter = new ArrayAdapter<>(ctx,
                R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle, docType);

        this.spDocumentType.setAdapter(ddArrayAdapter);

        // Year list for duplicate requests runs from 2015 up to the current year. Example: in
        // mid-2024 the loop adds 2015 through 2024 because 1 January 2024 is before now, and 2024
        // is then selected.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
                R.layout.netcab_spinner_item_small, R.id.tvSpinnerItemTitle);
        String startYear = "2015";
        String endYear = "2015";

        // Parsing "2015" gives 1 January 2015, and endMyDate keeps the current time, so endYear
        // becomes the current year.
        DateFormat sdf = new SimpleDateFormat("yyyy", Locale.UK);
        Calendar startMyDate = Calendar.getInstance();
        Calendar endMyDate = Calendar.getInstance();
        try {
            startMyDate.setTime(sdf.parse(startYear));
            endMyDate.setTime(endMyDate.getTime());
            endYear = sdf.format(endMyDate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> tmpInvoiceYearList = new ArrayList<>();
        while (startMyDate.before(endMyDate)) {
            tmpInvoiceYearList.add(sdf.format(startMyDate.getTime()));
            startMyDate.add(Calendar.YEAR, 1);
        }
        arrayAdapter.addAll(tmpInvoiceYearList);

        this.spInvoiceYear.setAdapter(arrayAdapter);
        this.spInvoiceYear.setSelection(arrayAdapter.getPosition(endYear));

        // Payment type defaults to 2 and is overridden by the target's positive payment number.
        // MONRI maps to 1 when the discounted amount is exactly 0 and to 6 otherwise, including
        // when there is no discount.
        int selectedPaymentType = 2;
        if (gTarget != null) {
            selectedPaymentType = gTarget.getTypeOfPaymentNumber() > 0 ? gTarget.getTypeOfPaymentNumber() : selectedPaymentType;
            if (selectedPaymentType == PaymentType.PaymentTypes.MONRI.getValue()) {
                if (gInvoice != null && gInvoice.getAmountWithDiscount() > -1) {
                    selectedPaymentType = gInvoice.getAmountWithDiscount() == 0 ? 1 : 6;
                } else if (manual && fareWithDiscountAndManualInvoice > -1 && fareWithDiscountAndManualInvoice == 0) {
                    selectedPaymentType = 1;
                } else
                    selectedPaymentType = 6;
            } else if (selectedPaymentType == PaymentType.PaymentTypes.CUSTOM_PARTNER_INVOICE_1.getValue() ||
                    selectedPaymentType == PaymentType.PaymentTypes.CUSTOM_PARTNER_INVOICE_2.getValue() ||
                    selectedPaymentType == PaymentType.PaymentTypes.CUSTOM_PARTNER_INVOICE_3.getValue()) {
                // The three custom partner invoice types are shown as type 1.
                selectedPaymentType = 1;
            }

            // When the target has a default tax rate, any type above 5 other than 6 falls back to
            // 1.
            if (selectedPaymentType != 6 && selectedPaymentType > 5 && gTarget.getDefaultTaxRate() != null) {
                selectedPaymentType = 1;
            }

            // Remembered so the payment adapter can enable type 5 only when it was preselected.
            paymentTypeForAdapterDisabling = selectedPaymentType;
            idTariff = gTarget.getIdTariff();
        }
        // Spinner position is type - 1, and a type beyond the list goes to position 0. Types 1 and
        // 5 lock the spinner, and type 5 also opens voucher entry.
        if (selectedPaymentType > 0) {
            int spPosition = selectedPaymentType - 1;

            if (spPosition >= spPaymentType.getCount())
                spPosition = 0;
            this.spPaymentType.setSelection(spPosition);

            if (selectedPaymentType == 1 || selectedPaymentType == 5) {
                this.spPaymentType.setEnabled(false);
                this.spPaymentType.setClickable(false);
            }

            if (selectedPaymentType == 5) {
                voucherSelected();
            }

        }

        // The live trip record takes the chosen payment type. Its trip type, if numeric, selects
        // tariff index type - 1, for example "2" selects index 1.
        if (NetCabService.currentTaximeterTripRecord != null) {
            NetCabService.currentTaximeterTripRecord.setPaymentMethod(String.valueOf(selectedPaymentType));

            if (NetCabService.currentTaximeterTripRecord.getTripType() != null &&
                    NetCabService.currentTaximeterTripRecord.getTripType().length() > 0)

                try {
                    detectedTariff = Integer.valueOf(NetCabService.currentTaximeterTripRecord.getTripType());
                    // False so that the selection event this causes does not rebuild the meter's
                    // items.
                    recalculate = false;

                    this.spTariff.setSelection((detectedTariff - 1));
                } catch (NumberFormatException e) {
                    detectedTariff = 0;
                }
        }

        // A fixed price forces index 4. Otherwise a valid idTariff overrides the trip-record
        // tariff and sets recalculate, so its selection event rebuilds the items from the entered
        // data.
        if (isFixedPrice) {
            this.spTariff.setSelection(4);
        } else if (idTariff != 0) {
            // Values outside 1 to the spinner size leave the selection unchanged; an exception
            // falls back to the first tariff.
            try {
                if (idTariff > 0 && idTariff <= this.spTariff.getAdapter().getCount())
                    this.spTariff.setSelection(idTariff - 1);
            } catch (Exception e) {
                Log.d(TAG, "onAttachedToWindow: " + e);
                this.spTariff.setSelection(0);
            }
            recalculate = true;
        }

        RelativeLayout rlManual = (RelativeLayout) findViewById(R.id.rlManualInsert);
        LinearLayout llConfirm = (LinearLayout) findViewById(R.id.llManualConfirm);

        // With an invoice and a payment type other than 5, the manual panel is hidden and the
        // preview drawn. Voucher mode shows the manual panel and marks the invoice stale, so
        // confirming rebuilds it from the voucher total. Without an invoice, only the manual panel
        // shows.
        if (gInvoice != null) {
            if (selectedPaymentType != 5) {
                rlManual.setVisibility(View.GONE);
                llConfirm.setVisibility(View.GONE);

                RefreshUI();
            } else {
                rlManual.setVisibility(View.VISIBLE);
                invoiceOK = false;
            }
        } else
            rlManual.setVisibility(View.VISIBLE);
    }

    /**
     * Binds every view, sets the starting visibilities and wires all listeners. It loads target
     * from the first job, fills ride info and company data from it, and reads idTariff from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLog("onCreate");

        this.spPaymentType = (Spinner) findViewById(R.id.spPaymentType);
        this.spTariff = (Spinner) findViewById(R.id.spTariff);
        this.etDistance = (EditText) findViewById(R.id.etDistance);
        this.etValue = (EditText) findViewById(R.id.etValue);
        this.progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        this.invoice_layout = (RelativeLayout) findViewById(R.id.invoice_layout);
        this.tvPreviewItemsTag = (TextView) findViewById(R.id.tvPreviewItemsTag);
        this.tvPreviewDiscountTag = (TextView) findViewById(R.id.tvPreviewDiscountTag);
        this.tvPreviewDiscountValue = (TextView) findViewById(R.id.tvPreviewDiscountValue);
        // The discount row, preview list, progress bar, voucher panel and overlay panels start
        // hidden; RefreshUI or the panel methods show them later.
        tvPreviewDiscountTag.setVisibility(View.GONE);
        tvPreviewDiscountValue.setVisibility(View.GONE);
        invoiceConfirmedTextView = (TextView) findViewById(R.id.tvInvoiceConfirmedMessage);
        invoiceConfirmedTextView.setVisibility(View.GONE);
        invoiceConfirmedStatusImage = (ImageView) findViewById(R.id.invoiceConfirmedStatusImage);
        this.progressBar1.setVisibility(View.GONE);
        this.tvPreviewItemsTag.setVisibility(View.GONE);
        this.llDisplay = (ScrollView) findViewById(R.id.llDisplay);
        this.llDisplay.setVisibility(View.INVISIBLE);
        this.voucher_layout_main = (ScrollView) findViewById(R.id.voucher_layout_main);
        this.voucher_layout_main.setVisibility(View.GONE);

        this.rlCustomerDetailPreview = (RelativeLayout) findViewById(R.id.rlCustomerDetailPreview);
        this.rlCustomerDetailPreview.setVisibility(View.INVISIBLE);
        this.rlCustomerDetail = (RelativeLayout) findViewById(R.id.rlCustomerDetail);
        this.llCloseRideInfo = (Button) findViewById(R.id.btnClose);

        // Duplicates panel controls: close hides the panel, and confirm requests the document
        // typed into the id field.
        this.llCloseAllDuplicates = (LinearLayout) findViewById(R.id.llCloseAllDuplicates);
        this.llCloseAllDuplicates.setOnClickListener(view -> hideAllFiscalDuplicatesPrint());

        this.llConfirmDuplicate = findViewById(R.id.llConfirmDuplicate);
        this.llConfirmDuplicate.setOnClickListener(view -> requestDuplicateWithId());

        this.rideInfoLayout = (RelativeLayout) findViewById(R.id.rideInfoLayout);
        this.rideInfoLayout.setVisibility(View.GONE);
        this.allFiscalDuplicatesLayout = (RelativeLayout) findViewById(R.id.allFiscalDuplicatesLayout);
        this.allFiscalDuplicatesLayout.setVisibility(View.GONE);
        this.ivDailyStatistics = (ImageButton) findViewById(R.id.ivDailyStatistics);
        this.ivShowRideDetails = (ImageButton) findViewById(R.id.ivShowRideDetails);

        this.ivDailyStatisticsTaximeter = (ImageButton) findViewById(R.id.ivDailyStatisticsTaximeter);
        this.ivDailyStatisticsTaximeter.setVisibility(View.GONE);

        this.ivShowAllFiscalDuplicates = (ImageButton) findViewById(R.id.ivShowAllFiscalDuplicates);
        // The duplicates button appears only when the setting allows it and the dialog was opened
        // with a password; onBtnCancel clears that password flag.
        if (NetCabSettings.getEnableAllFiscalDuplicatesPrinting() && Model.invoiceDialogOpenedWithPassword) {
            this.ivShowAllFiscalDuplicates.setVisibility(View.VISIBLE);
            this.ivShowAllFiscalDuplicates.setOnClickListener(view -> showAllFiscalDuplicatesPrint());
        } else this.ivShowAllFiscalDuplicates.setVisibility(View.GONE);
        this.confirmDialog = (RelativeLayout) findViewById(R.id.confirmDialog);
        this.confirmDialog.setVisibility(View.GONE);
        this.showDailyReportLayout = (RelativeLayout) findViewById(R.id.showDailyReportLayout);
        this.showDailyReportLayout.setVisibility(View.GONE);
        this.showCustomerDetailLayout = (RelativeLayout) findViewById(R.id.showCustomerDetailLayout);
        this.showCustomerDetailLayout.setVisibility(View.GONE);
        this.spDocumentType = (Spinner) findViewById(R.id.spDocumentType);
        this.spInvoiceYear = (Spinner) findViewById(R.id.spInvoiceYear);

        // The VAT lookup button is wired only when the company search setting is on; otherwise its
        // layout visibility stays as it is.
        this.checkVatNumberDataButton = findViewById(R.id.checkVatNumberDataButton);
        if (this.checkVatNumberDataButton != null) {
            if (NetCabSettings.isSearchForCompanyDataByVatNumberInInvoiceDialogEnabled()) {
                this.checkVatNumberDataButton.setVisibility(View.VISIBLE);
                this.checkVatNumberDataButton.setOnClickListener(v -> getCustomerDataForVatNumber());
            }
        }

        // The edit button swaps the read-only customer preview back to the editable form.
        this.editCustomerDetailsFromCustomerDetailsPreview = findViewById(R.id.editCustomerDetailsFromCustomerDetailsPreview);
        if (this.editCustomerDetailsFromCustomerDetailsPreview != null) {
            this.editCustomerDetailsFromCustomerDetailsPreview.setOnClickListener(v -> {
                rlCustomerDetail.setVisibility(View.VISIBLE);
                rlCustomerDetailPreview.setVisibility(View.GONE);
            });
        }

        // A fresh dialog starts with nothing printed and no duplicate pending, so failure paths
        // may unlock the spinners.
        hasAlreadyBeenPrinted = false;
        isDuplicatePrint = false;

        target = Model.getMyJobsAtPosition(0);

        // Without a job, or for a manual pickup, there is no ride info to show, so its button is
        // hidden.
        if (target == null || target.getManualPickup()) {
            this.ivShowRideDetails.setVisibility(View.GONE);

            if (target == null)
                addLog("target == null");
            else if (target.getManualPickup())
                addLog("ManualPickup");
        } else {
            fillRideInfoData();
            this.idTariff = target.getIdTariff();
        }

        this.btnAddManual = (Button) findViewById(R.id.btnManualConfirm);
        // Rebuilds the items from the manual inputs without sending; the button is hidden right
        // after wiring.
        this.btnAddManual.setOnClickListener(view -> {
            addLog("UserInteraction: btnAddManual clicked, triggered ReCalculateInvoiceItems()");
            ReCalculateInvoiceItems(false);
        });
        this.btnAddManual.setVisibility(View.GONE);

        // Confirm runs validation and sending through onBtnConfirm, and cancel closes the dialog
        // through onBtnCancel.
        this.btnConfirm = (Button) findViewById(R.id.btnInvoiceConfirm);
        this.btnConfirm.setOnClickListener(view -> onBtnConfirm());
        this.btnCancel = (Button) findViewById(R.id.btnInvoiceCancel);
        this.btnCancel.setOnClickListener(view -> onBtnCancel());

        // Gives the print button a print icon at its start edge.
        this.btnPrint = (Button) findViewById(R.id.btnInvoicePrint);
        if (this.btnPrint != null && getContext() != null) {
            Drawable drawable = AppCompatResources.getDrawable(getContext(),
                    R.drawable.ic_print_black_24dp);

            this.btnPrint.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null,
                    null, null);
        }

        this.btnPrint.setOnClickListener(view -> onBtnPrint());
        // When the cancel button is disabled by setting, it is also not clickable, and
        // handleValidInvoiceData closes the dialog itself after starting a send.
        if (!NetCabSettings.getEnableCancelInvoiceButton()) {
            this.btnCancel.setVisibility(View.INVISIBLE);
            this.btnCancel.setClickable(false);
        }
        // End opens the reset confirmation popup; confirm prints the daily statistics in the
        // background.
        this.showDailyReportEnd = (Button) findViewById(R.id.btnShowDailyReportEnd);
        this.showDailyReportEnd.setOnClickListener(view -> {
            addLog("UserInteraction: showDailyReportEnd clicked");
            showConfirmPopup();
        });
        this.showDailyReportConfirm = (Button) findViewById(R.id.btnShowDailyReportConfirm);
        this.showDailyReportConfirm.setOnClickListener(view -> {
            addLog("UserInteraction: showDailyReportConfirm clicked");
            showLoading();
            addLog("SendDailyReport FURS");
            FURS furs = new FURS(ctx);
            PrintDailyStatistics psd = new PrintDailyStatistics();
            psd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx,
                    Model.getFiscalRegister());
        });
        this.showDailyReportCancel = (Button) findViewById(R.id.btnShowDailyReportCancel);
        this.showDailyReportCancel.setOnClickListener(view -> {
            addLog("UserInteraction: showDailyReportCancel clicked");
            hideReport();
        });
        // Confirming the popup first restores the hidden layouts, then starts the background reset
        // of the daily statistics.
        this.btnConfirmDialog = (Button) findViewById(R.id.btnConfirmDialogConfirm);
        this.btnConfirmDialog.setOnClickListener(view -> {
            addLog("UserInteraction: btnConfirmDialog clicked");

            hideConfirmPopup();
            addLog("SendDailyReport FURS");
            showLoading();
            FURS furs = new FURS(ctx);
            ResetDailyStatistcs rds = new ResetDailyStatistcs();
            rds.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx,
                    Model.getFiscalRegister());
        });
        this.btnCancelDialog = (Button) findViewById(R.id.btnConfirmDialogCancel);
        this.btnCancelDialog.setOnClickListener(view -> {
            addLog("UserInteraction: btnCancelDialog clicked");
            hideConfirmPopup();
        });

        // Nothing happens when no fiscal register is loaded; otherwise the report is fetched in
        // the background and drawn when it completes.
        this.ivDailyStatistics.setOnClickListener(view -> {
            addLog("UserInteraction: ivDailyStatistics clicked");
            addLog("DailyStatistics FURS request");
            FURS furs = new FURS(ctx);
            if (Model.getFiscalRegister() != null) {
                showLoading();
                ShowDailyStatistics sds = new ShowDailyStatistics();
                sds.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister());
            }
        });
        this.ivShowRideDetails.setOnClickListener(view -> showRideInfo());

        this.ivDailyStatisticsTaximeter.setOnClickListener(view -> {
            addLog("UserInteraction: ivDailyStatisticsTaximeter clicked");
            // Asks the service, with message code 26, for the taximeter statistics; answers come
            // back to mServiceResponse.
            Message msg = Message.obtain(null, 26);
            msg.replyTo = mServiceResponse;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });

        // Spinner position + 1 is the payment type, written straight into the live trip record.
        // Type 5 re-enters voucher mode and clears earlier vouchers; any other type unlocks the
        // value and hides vouchers.
        this.spPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                addLog("UserInteraction: spPaymentType itemSelected");
                if (position >= 0) {
                    int selectedPosition = position + 1;
                    if (NetCabService.currentTaximeterTripRecord != null)
                        NetCabService.currentTaximeterTripRecord.setPaymentMethod(String.valueOf(selectedPosition));

                    if (selectedPosition == 5) {
                        voucherSelected();
                    } else {
                        etValue.setFocusable(true);
                        voucher_layout_main.setVisibility(View.GONE);
                    }
                    addLog("PaymentType " + selectedPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                addLog("PaymentType cancel");
            }
        });

        // Positions above 3 (fixed price) hide the distance input and place the voucher panel
        // right of the value field; otherwise the panel sits right of distance. Items are rebuilt
        // unless recalculate was cleared for this one event.
        this.spTariff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                addLog("UserInteraction: spTariff itemSelected");
                TextView tvTag = findViewById(R.id.etDistanceTag);
                if (position > 3) {
                    etDistance.setVisibility(View.GONE);
                    tvTag.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    r.addRule(RelativeLayout.RIGHT_OF, R.id.etValue);
                    voucher_layout_main.setLayoutParams(r);

                } else {
                    etDistance.setVisibility(View.VISIBLE);
                    tvTag.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    r.addRule(RelativeLayout.RIGHT_OF, R.id.etDistance);
                    voucher_layout_main.setLayoutParams(r);

                }
                if (recalculate) {
                    ReCalculateInvoiceItems(false);
                }
                // From now on every tariff change rebuilds the items.
                recalculate = true;

                addLog("Tariff " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                addLog("Tariff cancel");
            }
        });

        // Preselects the job's tariff; onAttachedToWindow may still change the selection later.
        if (idTariff != 0 && idTariff > 0)
            try {
                if (idTariff <= this.spTariff.getAdapter().getCount())
                    this.spTariff.setSelection(idTariff - 1);
            } catch (Exception e) {
                Log.d(TAG, "onCreate: " + e);
                this.spTariff.setSelection(0);
            }

        this.tvCustomerDetail = (TextView) findViewById(R.id.tvCustomerDetail);
        // Opens the customer panel through ShowCustomerDetails, whose background step does
        // nothing, so the panel switch happens on the UI thread after a queue hop.
        this.tvCustomerDetail.setOnClickListener(view -> {
            addLog("UserInteraction: tvCustomerDetail clicked");
            ShowCustomerDetails sds = new ShowCustomerDetails();
            sds.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx, Model.getFiscalRegister());
        });
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.tvTitle.setOnClickListener(view -> {
            addLog("UserInteraction: tvTitle clicked");
            hideCustomer();
        });

        this.llCloseRideInfo.setOnClickListener(view -> {
            addLog("UserInteraction: llCloseRideInfo clicked");
            hideRideInfo();
        });

        // The customer fields are bound before fillCompanyDataFromTarget, which only writes into
        // them when all four exist.
        this.etTitle = (EditText) findViewById(R.id.etTitle);
        this.etAddress = (EditText) findViewById(R.id.etAddress);
        this.etPost = (EditText) findViewById(R.id.etPost);
        this.etVatNumber = (EditText) findViewById(R.id.etVatNumber);

        fillCompanyDataFromTarget();

        this.tvPreviewCustomerTitle = (TextView) findViewById(R.id.tvPreviewCustomerTitle);
        this.tvPreviewCustomerAddress = (TextView) findViewById(R.id.tvPreviewCustomerAddress);
        this.tvPreviewCustomerPost = (TextView) findViewById(R.id.tvPreviewCustomerPost);
        this.tvPreviewCustomerVATNumber = (TextView) findViewById(R.id.tvPreviewCustomerVATNumber);

        // Tap sends a test print through the service; long press sends an echo to the fiscal
        // service and shows its reply.
        llTestPrint = findViewById(R.id.btnTestPrint);

        llTestPrint.setOnClickListener(v -> {
            addLog("llTestPrint clicked");

            TestPrint telepay = new TestPrint();

            telepay.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        llTestPrint.setOnLongClickListener(view -> {
            addLog("llTestPrint on long press");
            new SendEcho().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        });
    }

    /**
     * Looks up company data for the entered VAT number and, when the response carries data, fills
     * title, address and post. The VAT number itself is left as typed, and an empty VAT field
     * sends nothing.
     */
    private void getCustomerDataForVatNumber() {
        if (etVatNumber != null && !(etVatNumber.getText().toString()).equals("")) {
            GetCompanyInfoByVatNumber taxiMsg = new GetCompanyInfoByVatNumber();
            taxiMsg.request = new InvoiceCompanySearchRequestData();
            taxiMsg.request.VatNumber = etVatNumber.getText().toString();
            // The callback receives the response message; any other message type is only logged.
            SendMessageTask sendMessageTask = new SendMessageTask((message, message2) -> {
                if (message2 instanceof GetCompanyInfoByVatNumber) {
                    InvoiceCompanySearchResponseData invoiceCompanySearchResponseData = ((GetCompanyInfoByVatNumber) message2).responseData;
                    if (invoiceCompanySearchResponseData != null) {
                        if (etTitle != null && etAddress != null & etPost != null) {
                            etTitle.setText(invoiceCompanySearchResponseData.CompanyName);
                            etAddress.setText(invoiceCompanySearchResponseData.Street);
                            etPost.setText(invoiceCompanySearchResponseData.Post);
                        }
                    }
                } else {
                    Log.d(TAG, "getCustomerDataForVatNumber: no proper result");
                }
            }, getContext());
            // Runs on the thread pool, so the reply callback fills the fields only after the
            // network call returns.
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taxiMsg);
        }
    }

    /**
     * Copies the job's company name, address, post and VAT number into the customer fields, but
     * only when the job has company data and all four fields exist.
     */
    private void fillCompanyDataFromTarget() {
        if (target != null && target.getCompanyData() != null) {

            if (etTitle != null && etAddress != null && etPost != null && etVatNumber != null) {
                etTitle.setText(target.getCompanyData().CompanyName);
                etAddress.setText(target.getCompanyData().CompanyAddress);
                etPost.setText(target.getCompanyData().Post);
                etVatNumber.setText(target.getCompanyData().CompanyVATNumber);
            }
        }
    }

    /**
     * Every entry goes to the taximeter log with a fixed dialog prefix.
     */
    private void addLog(String logText) {
        TaxiMeterInterface.log("InvoiceDialog; " + logText);
    }

    /**
     * Blocks repeat taps during background work by making the main buttons unclickable, dimming
     * the layouts to 0.4 alpha and disabling the title and customer links. It must be paired with
     * hideLoading, which every task's completion calls.
     */
    private void showLoading() {
        addLog("showLoading()");
        this.progressBar1.setVisibility(View.VISIBLE);
        this.btnConfirm.setClickable(false);
        this.btnCancel.setClickable(false);
        this.ivDailyStatistics.setClickable(false);
        this.ivDailyStatisticsTaximeter.setClickable(false);
        this.btnAddManual.setClickable(false);
        this.invoice_layout.setAlpha(0.4f);
        this.confirmDialog.setAlpha(0.4f);
        this.showDailyReportLayout.setAlpha(0.4f);
        this.tvCustomerDetail.setEnabled(false);
        this.tvTitle.setEnabled(false);
    }

    /**
     * Undoes showLoading. After ShowCustomerDetails has run, the fields refer to the customer
     * panel's buttons, so these are the ones re-enabled.
     */
    private void hideLoading() {
        addLog("hideLoading()");
        this.progressBar1.setVisibility(View.GONE);
        this.btnConfirm.setClickable(true);
        this.btnCancel.setClickable(true);
        this.ivDailyStatistics.setClickable(true);
        this.ivDailyStatisticsTaximeter.setClickable(true);
        this.btnAddManual.setClickable(true);
        this.invoice_layout.setAlpha(1.0f);
        this.confirmDialog.setAlpha(1.0f);
        this.showDailyReportLayout.setAlpha(1.0f);
        this.tvCustomerDetail.setEnabled(true);
        this.tvTitle.setEnabled(true);
    }

    /**
     * Ride info is an overlay, so opening and closing it leaves the panels underneath unchanged.
     */
    private void showRideInfo() {
        addLog("showRideInfo clicked");
        this.rideInfoLayout.setVisibility(View.VISIBLE);
    }

    private void hideRideInfo() {
        addLog("hideRideInfo clicked");
        this.rideInfoLayout.setVisibility(View.GONE);
    }

    /**
     * Only toggles the duplicates panel; the request is made by requestDuplicateWithId.
     */
    private void showAllFiscalDuplicatesPrint() {
        addLog("showAllFiscalDuplicatesPrint clicked");
        this.allFiscalDuplicatesLayout.setVisibility(View.VISIBLE);
    }

    private void hideAllFiscalDuplicatesPrint() {
        addLog("hideAllFiscalDuplicatesPrint clicked");
        this.allFiscalDuplicatesLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the typed document id, the document type (position + 1) and the issue year, then
     * fetches that document in the background.
     */
    private void requestDuplicateWithId() {
        EditText duplicateInvoiceId = findViewById(R.id.etInvoiceId);
        String requestedInvoiceId = duplicateInvoiceId.getText().toString().trim();
        int selectedDocumentType = spDocumentType.getSelectedItemPosition() + 1;
        // 2016 is kept only when the year spinner has no selection; a year that cannot be parsed
        // falls back to the current year.
        int selectedInvoiceYear = 2016;

        if (spInvoiceYear.getSelectedItem() != null) {
            try {
                selectedInvoiceYear = Integer.parseInt(spInvoiceYear.getSelectedItem().toString());
            } catch (Exception e) {
                e.printStackTrace();
                selectedInvoiceYear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.UK).format(Calendar.getInstance().getTime()));
            }
        }

        ShowSelectedFiscalDuplicate ssfd = new ShowSelectedFiscalDuplicate();
        ssfd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                requestedInvoiceId, ctx, selectedDocumentType, selectedInvoiceYear);
    }

    /**
     * Hides the invoice and report layouts behind the confirm popup, saving which were visible so
     * hideConfirmPopup reopens only those.
     */
    private void showConfirmPopup() {
        addLog("showConfirmPopup()");
        this.confirmDialog.setVisibility(View.VISIBLE);
        this.invoiceVisible = (this.invoice_layout.getVisibility() != View.GONE);
        this.reportVisible = (this.showDailyReportLayout.getVisibility() != View.GONE);
        this.invoice_layout.setVisibility(View.GONE);
        this.showDailyReportLayout.setVisibility(View.GONE);
    }

    private void hideConfirmPopup() {
        addLog("hideConfirmPopup()");
        this.confirmDialog.setVisibility(View.GONE);
        if (this.invoiceVisible)
            this.invoice_layout.setVisibility(View.VISIBLE);
        if (this.reportVisible)
            this.showDailyReportLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the daily report over the invoice, also hiding the customer panel if that was the last
     * view.
     */
    private void showReport() {
        addLog("showReport()");
        this.invoice_layout.setVisibility(View.GONE);
        if (this.isLastViewCustomerDetail) {
            this.showCustomerDetailLayout.setVisibility(View.GONE);
        }
        this.showDailyReportLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to whichever view preceded the report. After a duplicate print, while no invoice of
     * this dialog has been issued, it unlocks the tariff and payment spinners again.
     */
    private void hideReport() {
        addLog("hideReport()");
        if (!this.isLastViewCustomerDetail)
            this.invoice_layout.setVisibility(View.VISIBLE);
        else
            this.showCustomerDetailLayout.setVisibility(View.VISIBLE);
        this.showDailyReportLayout.setVisibility(View.GONE);
        if (isDuplicatePrint && !hasAlreadyBeenPrinted) {
            spTariff.setEnabled(true);
            spPaymentType.setEnabled(true);
        }
    }

    /**
     * Opens the customer panel, shows the form or the preview depending on whether data exists,
     * and records it as the last view for the report methods.
     */
    private void showCustomer() {
        addLog("showCustomer()");
        this.invoice_layout.setVisibility(View.GONE);
        this.showCustomerDetailLayout.setVisibility(View.VISIBLE);
        showOrHideCustomerDetailEntryLayoutBasedOnEnteredData();
        this.isLastViewCustomerDetail = true;
    }

    private void hideCustomer() {
        addLog("hideCustomer()");
        this.invoice_layout.setVisibility(View.VISIBLE);
        this.showCustomerDetailLayout.setVisibility(View.GONE);
        this.isLastViewCustomerDetail = false;
    }

    /**
     * Shows the editable form when all four customer fields are empty, and the preview otherwise.
     * When any field reference is null, the preview is shown without being refreshed.
     */
    private void showOrHideCustomerDetailEntryLayoutBasedOnEnteredData() {
        if (etAddress != null && etPost != null && etTitle != null && etVatNumber != null) {
            if (etAddress.getText().toString().isEmpty() &&
                    etPost.getText().toString().isEmpty() &&
                    etTitle.getText().toString().isEmpty() &&
                    etVatNumber.getText().toString().isEmpty()) {
                this.rlCustomerDetail.setVisibility(View.VISIBLE);
                this.rlCustomerDetailPreview.setVisibility(View.GONE);
            } else {
                this.rlCustomerDetail.setVisibility(View.GONE);
                SetCustomerDetailsDataToPreviewLayout();

                this.rlCustomerDetailPreview.setVisibility(View.VISIBLE);
            }
        } else {
            this.rlCustomerDetail.setVisibility(View.GONE);
            this.rlCustomerDetailPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds gInvoice from the entered value, distance and selected tariff: one fixed-price
     * item, or start, distance and time items where the time share is whatever remains of the
     * value. It then recomputes taxes and refreshes the preview, and with sendInvoice true
     * continues into validation and sending. Any exception leaves gInvoice unchanged and shows the
     * error state.
     */
    private void ReCalculateInvoiceItems(boolean sendInvoice) {
        try {
            // Errors from a previous attempt are cleared first, and the preview replaces the
            // customer form.
            TextView tvError = (TextView) findViewById(R.id.tvErrorMessage);
            tvError.setVisibility(View.GONE);
            TextView tvCustomerDetailError = (TextView) findViewById(R.id.etCustomerDetailError);
            tvCustomerDetailError.setVisibility(View.GONE);
            this.llDisplay.setVisibility(View.VISIBLE);

            this.rlCustomerDetail.setVisibility(View.GONE);
            this.rlCustomerDetailPreview.setVisibility(View.VISIBLE);

            // Comma decimals are accepted by turning them into dots. Text that is not a number, or
            // a negative value, throws into the error path below.
            BigDecimal value = new BigDecimal(this.etValue.getText().toString().replace("," , "."));
            BigDecimal distance = new BigDecimal("0");
            if (new BigDecimal("0").compareTo(value) > 0)
                throw new Exception();

            // Distance matters only for the numbered tariffs. An empty distance field reuses the
            // middle item's amount when the current invoice has exactly 3 items, and is 0
            // otherwise.
            if (this.spTariff.getSelectedItemPosition() < 4) {
                if (!etDistance.getText().toString().isEmpty())
                    distance = new BigDecimal(this.etDistance.getText().toString().replace("," , "."));
                else {
                    if (gInvoice != null && gInvoice.items != null && gInvoice.items.size() == 3)
                        distance = gInvoice.items.get(1).amount;
                    else distance = new BigDecimal("0");
                }
            }

            // The product list is read in triples: indices 0-2 for tariff 1, 3-5 for tariff 2, 6-8
            // for tariff 3 and 9-11 for tariff 4. Tariff 3 or 4 with too short a list falls back
            // to tariff 1's products, while a short list for tariff 2 throws into the error path.
            FiscalRegister fr = Model.getFiscalRegister();
            Product startFare = Model.getProductList().get(0);
            Product dist = Model.getProductList().get(1);
            Product time = Model.getProductList().get(2);

            if(String.valueOf(spTariff.getSelectedItem()).equals("2")) {
                startFare = Model.getProductList().get(3);
                dist = Model.getProductList().get(4);
                time = Model.getProductList().get(5);
            }
            else
            if(String.valueOf(spTariff.getSelectedItem()).equals("3") && (Model.getProductList().size()> 6))
            {
                startFare = Model.getProductList().get(6);
                dist = Model.getProductList().get(7);
                time = Model.getProductList().get(8);
            }
            else
            if(String.valueOf(spTariff.getSelectedItem()).equals("4") && (Model.getProductList().size()> 9))
            {
                startFare = Model.getProductList().get(9);
                dist = Model.getProductList().get(10);
                time = Model.getProductList().get(11);
            }
            else
            if(String.valueOf(spTariff.getSelectedItem()).equals("Dogovor"))
            {
                // Null products route the fixed-price tariff to the single-item branch.
                startFare = null;
                dist = null;
                time = null;
            }

            Invoice inv = new Invoice();
            // Items default to the register's rate, or to the first job's default rate when it has
            // one.
            BigDecimal taxRate = Model.getFiscalRegister().LegalEntityTaxableEntityTaxRate;
            if (Model.getMyJobsCount() > 0 && Model.getMyJobsAtPosition(0) != null && Model.getMyJobsAtPosition(0).getDefaultTaxRate() != null)
                taxRate = Model.getMyJobsAtPosition(0).getDefaultTaxRate();

            // waiting time in minutes; a negative value means the entered value is too small
            BigDecimal amountTime = new BigDecimal("0");

            // Company id 460 uses fixed prices instead of the product list: start 1.5, a per-km
            // price chosen by distance band, and 24.99 for the time item.
            if(NetCabSettings.getCompanyId() == 460){
                BigDecimal price1 = BigDecimal.valueOf(1.5);
                BigDecimal price2 = null;
                BigDecimal price3 =  BigDecimal.valueOf(24.99);
                BigDecimal amount1 =  BigDecimal.valueOf(1);
                BigDecimal amount2 = distance;
                BigDecimal value1 = price1;
                BigDecimal value2 = new BigDecimal("0");;
                BigDecimal value3 = new BigDecimal("0");;
                String title2 = "";

                if(String.valueOf(spTariff.getSelectedItem()).equals("Dogovor")) {
                    price2 = null;
                    title2 = null;
                }
                else
                    if (distance.compareTo(BigDecimal.valueOf(5)) == 0 || distance.compareTo(BigDecimal.valueOf(5)) < 0) {
                        // Bands: up to 5 km costs 1.5, above 5 up to 10 costs 1.3, above 10 up to
                        // 15 costs 1.25, and above 15 costs 1.2. The fixed-price tariff skips the
                        // bands and leaves price2 null.
                        price2 = BigDecimal.valueOf(1.5);
                        title2 = "Km T1 <5";
                    }
                    else
                    if (distance.compareTo(BigDecimal.valueOf(5)) > 0 && ((distance.compareTo(BigDecimal.valueOf(10)) < 0) || (distance.compareTo(BigDecimal.valueOf(10))) == 0)) {
                        price2 = BigDecimal.valueOf(1.3);
                        title2 = "Km T1 10";
                    }
                    else
                    if (distance.compareTo(BigDecimal.valueOf(10)) > 0 && ((distance.compareTo(BigDecimal.valueOf(15)) < 0) || (distance.compareTo(BigDecimal.valueOf(15))) == 0)) {
                        price2 = BigDecimal.valueOf(1.25);
                        title2 = "Km T1 15";
                    }
                    else
                       {
                        price2 = BigDecimal.valueOf(1.2);
                        title2 = "Km T1 >15";
                    }

                // Time value is what remains of the value. Example: value 20.00 and 8 km give 10.4
                // for distance and 8.1 for time, and 8.1 / 24.99 = 0.324130 × 60 = 19.447800.
                if(price2 != null){
                    value2 = price2.multiply(amount2);
                    value3 = value.subtract( value2).subtract(value1);
                    amountTime = value3.divide(price3, 6,RoundingMode.HALF_UP).multiply(new BigDecimal("60"));
                    // With an existing invoice, each new item keeps the tax rate of the old item
                    // at the same index, which needs at least 3 old items; otherwise the job or
                    // register rate is used.
                    if (gInvoice == null) {
                        inv.items.add(new InvoiceItem(1, "Startnina T1", amount1, " ", value1, " ", value1, taxRate));
                        inv.items.add(new InvoiceItem(2, title2, amount2, " ", price2, "EUR/km", value2, taxRate));
                        inv.items.add(new InvoiceItem(3, "Cakanje T1", amountTime, " ", price3, "EUR/min", value3, taxRate));
                    } else {
                        inv.items.add(new InvoiceItem(1, "Startnina T1", amount1, " ", value1, " ", value1, gInvoice.items.get(0).taxRate));
                        inv.items.add(new InvoiceItem(2, title2, amount2, " ", price2, "EUR/km", value2, gInvoice.items.get(1).taxRate));
                        inv.items.add(new InvoiceItem(3, "Cakanje T1", amountTime, " ", price3, "EUR/min", value3, gInvoice.items.get(2).taxRate));
                    }
                }
                else {
                    // Fixed-price tariff: one type 4 item worth the whole value.
                    if (gInvoice == null)
                        inv.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", value, " ", value, taxRate));
                    else
                        inv.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", value, " ", value, gInvoice.items.get(0).taxRate));
                }

            }

            else if(startFare != null && dist != null && time != null) {
                // Example: start 2.00, 1.00 per km, 20.00 for time, value 15.00 and 10 km give
                // 10.00 for distance and 3.00 for time, and 3.00 / 20.00 × 60 = 9.000000. A value
                // of 10.00 would give a negative time and be rejected.
                BigDecimal valueDistance = distance.multiply(dist.price);
                BigDecimal valueTime = value.subtract(valueDistance).subtract(startFare.price);
                amountTime = valueTime.divide(time.price, 6, RoundingMode.HALF_UP).multiply(new BigDecimal("60"));

                inv.manualInsert = true;

                if (gInvoice == null) {
                    inv.items.add(new InvoiceItem(1, startFare.productTitle, new BigDecimal(1), " ", startFare.price, " ", startFare.price, taxRate));
                    inv.items.add(new InvoiceItem(2, dist.productTitle, distance, " ", dist.price, "EUR/km", valueDistance, taxRate));
                    inv.items.add(new InvoiceItem(3, time.productTitle, amountTime, " ", time.price, "EUR/min", valueTime, taxRate));
                } else {
                    inv.items.add(new InvoiceItem(1, startFare.productTitle, new BigDecimal(1), " ", startFare.price, " ", startFare.price, gInvoice.items.get(0).taxRate));
                    inv.items.add(new InvoiceItem(2, dist.productTitle, distance, " ", dist.price, "EUR/km", valueDistance, gInvoice.items.get(1).taxRate));
                    inv.items.add(new InvoiceItem(3, time.productTitle, amountTime, " ", time.price, "EUR/min", valueTime, gInvoice.items.get(2).taxRate));
                }
            }
            else {
                // No matching products: the whole value becomes a single fixed-price item.
                if (gInvoice == null)
                    inv.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", value, " ", value, taxRate));
                else
                    inv.items.add(new InvoiceItem(4, "Dogovorjena tarifa", new BigDecimal(1), " ", value, " ", value, gInvoice.items.get(0).taxRate));
            }

            // Entered value and amount are both the gross total; items are split from it, not
            // summed into it.
            inv.value = value;
            inv.amount = value;

            // The discount carries over from the current invoice, or from the constructor's fare
            // when building a manual invoice from scratch.
            if (gInvoice != null)
                inv.setAmountWithDiscount(gInvoice.getAmountWithDiscount());
            else if (manual) {
                if (fareWithDiscountAndManualInvoice > -1)
                    inv.setAmountWithDiscount(fareWithDiscountAndManualInvoice);
            }

            inv.manualInsert = manual;
            // Taxes are computed before the negative-time check, so a rejected build never reaches
            // gInvoice.
            inv = ReCalculateTaxItems(inv, fr);
            // A negative time amount means the value is smaller than start plus distance, which
            // throws into the error path.
            if (amountTime.compareTo(new BigDecimal("0")) < 0) {
                throw new Exception("Invalid calculation");
            }
            gInvoice = inv;

            // With a discount, the per-rate breakdown is replaced by one item taken from the
            // discounted amount.
            if (gInvoice.getAmountWithDiscount() > -1)
                CalculateDiscountedTaxItems();

            RelativeLayout rlManual = (RelativeLayout) findViewById(R.id.rlManualInsert);
            LinearLayout llConfirm = (LinearLayout) findViewById(R.id.llManualConfirm);

            rlManual.setVisibility(View.GONE);
            llConfirm.setVisibility(View.GONE);

            this.rlCustomerDetail.setVisibility(View.GONE);
            this.rlCustomerDetailPreview.setVisibility(View.VISIBLE);

            // The invoice now matches the inputs, so onBtnConfirm may send it without another
            // rebuild.
            invoiceOK = true;

            RefreshUI();
            // Only the confirm and print paths pass true; the tariff spinner and manual button
            // only rebuild.
            if (sendInvoice){
                handleValidInvoiceData();
            }

        } catch (Exception e) {
            // Any failure (bad number, negative value, missing product or item, negative time)
            // shows the error text and manual panel, hides the preview and marks the invoice
            // stale.
            TextView tvError = (TextView) findViewById(R.id.tvErrorMessage);
            tvError.setVisibility(View.VISIBLE);
            this.llDisplay.setVisibility(View.GONE);

            this.rlCustomerDetailPreview.setVisibility(View.GONE);
            this.rlCustomerDetail.setVisibility(View.VISIBLE);

            RelativeLayout rlManual = (RelativeLayout) findViewById(R.id.rlManualInsert);
            rlManual.setVisibility(View.VISIBLE);
            invoiceOK = false;


            Toast.makeText(getContext(), getContext().getResources().getString(R.string.invoice_error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Groups the items by tax rate and splits each gross value into net and tax, replacing
     * inv.taxItems. For a register not liable for tax, there is one 0.00 entry holding the full
     * amount. A null invoice or register returns the invoice unchanged.
     */
    private Invoice ReCalculateTaxItems(Invoice inv, FiscalRegister fr) {
        if (inv == null || fr == null)
            return inv;

        // BigDecimal equality depends on scale, so each rate is set to 2 decimals first; that way
        // 22 and 22.00 fall into the same group.
        Map<BigDecimal, Tax> tml = new HashMap<>();
        if (fr.LegalEntityTaxableEntity) {
            for (InvoiceItem itm : inv.items) {
                Tax tm;

                itm.taxRate = itm.taxRate.setScale(2, RoundingMode.HALF_UP);
                // This also rescales the shared register's rate, changing the object that Model
                // returns.
                fr.LegalEntityTaxableEntityTaxRate = fr.LegalEntityTaxableEntityTaxRate.setScale(2, RoundingMode.HALF_UP);
                if (!tml.containsKey(itm.taxRate == null ? fr.LegalEntityTaxableEntityTaxRate : itm.taxRate)) {
                    tm = new Tax();
                } else {
                    tm = tml.get(itm.taxRate == null ? fr.LegalEntityTaxableEntityTaxRate : itm.taxRate);
                }

                // Divisor is 1 + rate/100 at 100-digit precision. Example: item 12.20 at 22 gives
                // divisor 1.22, net 10 and tax 2.20, so net plus tax equals the gross.
                BigDecimal davcnaOsnova = itm.taxRate.add(new BigDecimal("100.00")).divide(new BigDecimal("100.00"), new MathContext(100));
                BigDecimal osnova = itm.value.divide(davcnaOsnova, new MathContext(100));
                BigDecimal davcnaMoc = itm.value.subtract(osnova);

                // Items with the same rate add up into one accumulator, so two items at 22 give a
                // single tax entry.
                tm.TaxableAmount = tm.TaxableAmount.add(osnova);
                tm.TaxAmount = tm.TaxAmount.add(davcnaMoc);
                tml.put(itm.taxRate == null ? fr.LegalEntityTaxableEntityTaxRate : itm.taxRate, tm);
            }
        } else {
            // Register not liable for tax: the whole invoice amount is taxable at 0.00, and the
            // tax amount keeps the Tax default.
            Tax tm;
            if (!tml.containsKey(new BigDecimal("0.00"))) {
                tm = new Tax();
            } else {
                tm = tml.get(new BigDecimal("0.00"));
            }
            tm.TaxableAmount = tm.TaxableAmount.add(inv.amount);
            tml.put(new BigDecimal("0.00"), tm);
        }


        // HashMap iteration order decides the order of tax entries, so it does not follow item
        // order.
        inv.taxItems = new ArrayList<>();
        for (Map.Entry<BigDecimal, Tax> entry : tml.entrySet()) {
            InvoiceTaxItem ti = new InvoiceTaxItem();
            ti.taxRate = entry.getKey().toPlainString();
            ti.taxableAmount = entry.getValue().TaxableAmount;
            ti.taxAmount = entry.getValue().TaxAmount;
            inv.taxItems.add(ti);
        }

        return inv;
    }

    /**
     * Cleans the customer fields, copies them into the invoice (the VAT number only when it
     * matches one of the country patterns), updates the preview and reports whether the data is
     * acceptable. Acceptable means all four fields are empty, or all four are filled with a VAT
     * number of the right length.
     */
    private boolean CheckCustomerDetails(Invoice inv) {
        // Each pattern accepts an optional two-letter country prefix followed by the national
        // format, for example SI plus 8 digits.
        ArrayList<Pattern> vatNumRegexList = new ArrayList<>();
        vatNumRegexList.add(Pattern.compile("^((AT)?U[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((BE)?0[0-9]{9}$)"));
        vatNumRegexList.add(Pattern.compile("^((BG)?[0-9]{9,10}$)"));
        vatNumRegexList.add(Pattern.compile("^((CY)?[0-9]{8}L$)"));
        vatNumRegexList.add(Pattern.compile("^((CZ)?[0-9]{8,10}$)"));
        vatNumRegexList.add(Pattern.compile("^((DE)?[0-9]{9}$)"));
        vatNumRegexList.add(Pattern.compile("^((DK)?[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((EE)?[0-9]{9}$)"));
        vatNumRegexList.add(Pattern.compile("^((EL|GR)?[0-9]{9}$)"));
        vatNumRegexList.add(Pattern.compile("^((ES)?[0-9A-Z][0-9]{7}[0-9A-Z]$)"));
        vatNumRegexList.add(Pattern.compile("^((FI)?[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((FR)?[0-9A-Z]{2}[0-9]{9}$)"));
        vatNumRegexList.add(Pattern.compile("^((GB)?([0-9]{9}([0-9]{3})?|[A-Z]{2}[0-9]{3})$)"));
        vatNumRegexList.add(Pattern.compile("^((HU)?[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((IE)?[0-9]S[0-9]{5}L$)"));
        vatNumRegexList.add(Pattern.compile("^((IT)?[0-9]{11}$)"));
        vatNumRegexList.add(Pattern.compile("^((LT)?([0-9]{9}|[0-9]{12})$)"));
        vatNumRegexList.add(Pattern.compile("^((LU)?[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((LV)?[0-9]{11}$)"));
        vatNumRegexList.add(Pattern.compile("^((MT)?[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((NL)?[0-9]{9}B[0-9]{2}$)"));
        vatNumRegexList.add(Pattern.compile("^((PL)?[0-9]{10}$)"));
        vatNumRegexList.add(Pattern.compile("^((PT)?[0-9]{9}$)"));
        vatNumRegexList.add(Pattern.compile("^((RO)?[0-9]{2,10}$)"));
        vatNumRegexList.add(Pattern.compile("^((SE)?[0-9]{12}$)"));
        vatNumRegexList.add(Pattern.compile("^((SI)?[0-9]{8}$)"));
        vatNumRegexList.add(Pattern.compile("^((SK)?[0-9]{10}$)"));

        // The VAT number is trimmed and uppercased; the other fields also lose special Latin
        // letters through HelperMethods.
        String srcVatNumber = etVatNumber.getText().toString().trim().toUpperCase();

        String srcPost = HelperMethods.getStringWithoutSpecialLatinLetters(etPost.getText().toString().trim());
        String srcAddress = HelperMethods.getStringWithoutSpecialLatinLetters(etAddress.getText().toString().trim());
        String srcTitle = HelperMethods.getStringWithoutSpecialLatinLetters(etTitle.getText().toString().trim());

        // A VAT number that matches no pattern is still shown in the preview, but the invoice gets
        // null.
        boolean vatChecked = false;

        for (Pattern vatRegex : vatNumRegexList) {
            if (vatRegex.matcher(srcVatNumber).matches()) {
                vatChecked = true;
                break;
            }
        }

        if ("".compareTo(srcVatNumber) != 0 && vatChecked)
            inv.customerVATNumber = srcVatNumber;
        else
            inv.customerVATNumber = null;
        if ("".compareTo(srcPost) != 0)
            inv.customerPost = srcPost;
        else
            inv.customerPost = null;
        if ("".compareTo(srcAddress) != 0)
            inv.customerAddress = srcAddress;
        else
            inv.customerAddress = null;
        if ("".compareTo(srcTitle) != 0)
            inv.customerTitle = srcTitle;
        else
            inv.customerTitle = null;

        tvPreviewCustomerTitle.setText(srcTitle);
        tvPreviewCustomerAddress.setText(srcAddress);
        tvPreviewCustomerPost.setText(srcPost);
        tvPreviewCustomerVATNumber.setText(srcVatNumber);

        // Example: "SI12345678" (10 characters with SI) or "12345678" passes with all other fields
        // filled; "DE123456789" matches a pattern but has 11 characters and fails.
        if (("".compareTo(srcVatNumber) == 0 &&
                "".compareTo(srcPost) == 0 &&
                "".compareTo(srcAddress) == 0 &&
                "".compareTo(srcTitle) == 0) ||
                ("".compareTo(srcVatNumber) != 0 &&
                        "".compareTo(srcPost) != 0 &&
                        "".compareTo(srcAddress) != 0 &&
                        "".compareTo(srcTitle) != 0 &&
                        (srcVatNumber.length() == 8 && !srcVatNumber.startsWith("SI") ||
                                srcVatNumber.length() == 10 && srcVatNumber.startsWith("SI")))) {
            return true;
        }

        // On failure, address, post and VAT number are nulled so a rejected set of details is not
        // sent.
        inv.customerAddress = null;
        inv.customerPost = null;
        inv.customerPost = null;
        inv.customerVATNumber = null;

        return false;
    }

    /**
     * method is currently used when NetCabSettings.checkCustomerDetailsBeforePrinting()
     * is set to "false"
     *
     * @param inv Invoice
     */
    private void ParseCustomerDetailsWithoutChecking(Invoice inv) {
        // Uses the same cleaning as CheckCustomerDetails but keeps any non-empty text, including a
        // VAT number that matches no pattern.
        String srcVatNumber = etVatNumber.getText().toString().trim().toUpperCase();

        String srcPost = HelperMethods.getStringWithoutSpecialLatinLetters(etPost.getText().toString().trim());
        String srcAddress = HelperMethods.getStringWithoutSpecialLatinLetters(etAddress.getText().toString().trim());
        String srcTitle = HelperMethods.getStringWithoutSpecialLatinLetters(etTitle.getText().toString().trim());

        // A null invoice still gets its preview updated.
        if (inv != null) {
            inv.customerTitle = srcTitle.isEmpty() ? null : srcTitle;
            inv.customerAddress = srcAddress.isEmpty() ? null : srcAddress;
            inv.customerPost = srcPost.isEmpty() ? null : srcPost;
            inv.customerVATNumber = srcVatNumber.isEmpty() ? null : srcVatNumber;
        }

        tvPreviewCustomerTitle.setText(srcTitle);
        tvPreviewCustomerAddress.setText(srcAddress);
        tvPreviewCustomerPost.setText(srcPost);
        tvPreviewCustomerVATNumber.setText(srcVatNumber);
    }

    /**
     * Refreshes only the preview labels from the cleaned fields; the invoice is not touched.
     */
    private void SetCustomerDetailsDataToPreviewLayout() {
        String srcVatNumber = etVatNumber.getText().toString().trim().toUpperCase();

        String srcPost = HelperMethods.getStringWithoutSpecialLatinLetters(etPost.getText().toString().trim());
        String srcAddress = HelperMethods.getStringWithoutSpecialLatinLetters(etAddress.getText().toString().trim());
        String srcTitle = HelperMethods.getStringWithoutSpecialLatinLetters(etTitle.getText().toString().trim());


        tvPreviewCustomerTitle.setText(srcTitle);
        tvPreviewCustomerAddress.setText(srcAddress);
        tvPreviewCustomerPost.setText(srcPost);
        tvPreviewCustomerVATNumber.setText(srcVatNumber);
    }

    /**
     * Draws gInvoice: the total, the value field and a freshly created item adapter, plus the
     * discount row when a discount is set. gInvoice must be non-null, because its value is read
     * before any check.
     */
    private void RefreshUI() {
        TextView tvValue = (TextView) findViewById(R.id.tvPreviewValue);
        tvValue.setText(gInvoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString());
        etValue.setText(gInvoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString());

        this.llDisplay.setVisibility(View.VISIBLE);

        ListView lv = (ListView) findViewById(R.id.lvPreviewItems);
        // A new adapter means new getView calls, which advance firstLoadCount.
        InvoiceItemsArrayAdapter iiaa = new InvoiceItemsArrayAdapter(ctx, this.gInvoice.items);
        lv.setAdapter(iiaa);

        if (gInvoice != null && gInvoice.getAmountWithDiscount() > -1) {
            // A discounted amount of 0 shows the full value as the discount, for example "-15.00".
            if (gInvoice.getAmountWithDiscount() == 0) {
                tvPreviewDiscountTag.setVisibility(View.VISIBLE);
                String discValText = "-" + gInvoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();
                tvPreviewDiscountValue.setText(discValText);
            } else {
                // Otherwise the difference is shown as a double. Example: value 15.00 discounted
                // to 12.5 shows "-2.5", and the total label becomes "12.5".
                double discountValue = (gInvoice.value.doubleValue() - gInvoice.getAmountWithDiscount());
                tvPreviewDiscountTag.setVisibility(View.VISIBLE);
                tvPreviewDiscountValue.setText(String.valueOf(-discountValue));
            }
            tvPreviewDiscountValue.setVisibility(View.VISIBLE);
            tvValue.setText(String.valueOf(gInvoice.getAmountWithDiscount()));


        } else {
            tvPreviewDiscountValue.setVisibility(View.GONE);
            tvPreviewDiscountTag.setVisibility(View.GONE);
        }
    }

    /**
     * Starts issuing. It clears any pending print request and report flag, records that
     * confirmation was tried and hides the old status. A valid invoice is sent directly; otherwise
     * the invoice is rebuilt from the inputs and then sent.
     */
    private void onBtnConfirm() {
        addLog("UserInteraction: btnConfirm clicked");

        printingMessage = null;
        printInvoiceFromReport = false;

        invoiceConfirmationWasTried = true;

        if (invoiceConfirmedTextView != null) invoiceConfirmedTextView.setVisibility(View.GONE);
        invoiceConfirmedStatusImage.setVisibility(View.GONE);

        if (gInvoice != null && invoiceOK) {
            handleValidInvoiceData();
        } else {
            // Without the customer check, the preview is refreshed from the raw fields before the
            // rebuild.
            if (!NetCabSettings.checkCustomerDetailsBeforePrinting()) {
                SetCustomerDetailsDataToPreviewLayout();
            }
            ReCalculateInvoiceItems(true);
        }
    }

    /**
     * Validates the customer details when required, sets the payment type from the spinner, builds
     * a new trip record for manual invoices and starts SendInvoiceData. On a failed check it shows
     * the form with its error and stops.
     */
    private void handleValidInvoiceData() {
        TextView tvCustomerDetailError = (TextView) findViewById(R.id.etCustomerDetailError);
        tvCustomerDetailError.setVisibility(View.GONE);
        // Loading starts before validation, so the failure branch must call hideLoading itself.
        showLoading();
        if (NetCabSettings.checkCustomerDetailsBeforePrinting() && !CheckCustomerDetails(gInvoice)) {
            rlCustomerDetail.setVisibility(View.VISIBLE);
            rlCustomerDetailPreview.setVisibility(View.GONE);
            tvCustomerDetailError.setVisibility(View.VISIBLE);
            hideLoading();
        } else {
            // Without the check, any entered text goes onto the invoice.
            if (!NetCabSettings.checkCustomerDetailsBeforePrinting()) {
                ParseCustomerDetailsWithoutChecking(gInvoice);
            }
            showOrHideCustomerDetailEntryLayoutBasedOnEnteredData();
            tvCustomerDetailError.setVisibility(View.GONE);

            // Spinner position + 1 is the payment type, read at send time rather than at selection
            // time.
            gInvoice.setPaymentType((spPaymentType.getSelectedItemPosition() + 1));

            // Voucher payments (type 5) are treated as manual, so they also get a trip record.
            if (gInvoice.paymentType == 5)
                gInvoice.manualInsert = true;

            // The trip record carries the gross value, payment type, tariff (position + 1) and job
            // id, or "-" when there is no job.
            if (gInvoice.manualInsert) {
                TripRecord tr = new TripRecord();
                tr.setFare(gInvoice.value.toPlainString());
                tr.setPaymentMethod(String.valueOf(spPaymentType.getSelectedItemPosition() + 1));
                tr.setTripType(String.valueOf(spTariff.getSelectedItemPosition() + 1));

                if (Model.getMyJobsCount() > 0)
                    tr.setIdTarget(Model.getMyJobsAtPosition(0).getIdTarget());
                else
                    tr.setIdTarget("-");

                // Coupons are read by their renamed ids 101..100+count in the order added and
                // joined with "&&", for example "A1&&B2"; the trailing "&&" is cut off.
                if (vouchers > 0) {
                    String coupon = "";
                    for (int i = 1; i <= vouchers; i++) {
                        TextView vouch = (TextView) findViewById(i + 100);
                        if (vouch != null)
                            coupon += (vouch.getText().toString() + "&&");
                    }
                    coupon = coupon.substring(0, coupon.length() - 2);
                    tr.setCoupon(coupon);
                }

                // Replaces the live trip record that the payment spinner and onAttachedToWindow
                // write to.
                NetCabService.currentTaximeterTripRecord = tr;
            }
            FURS furs = new FURS(ctx);

            SendInvoiceData sid = new SendInvoiceData();
            sid.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister(), gInvoice);
        }

        // With the cancel button disabled, the dialog closes right after the send starts; the
        // background task keeps running.
        if (!NetCabSettings.getEnableCancelInvoiceButton())
            onBtnCancel();
    }

    /**
     * Sends code 27 to the service, returns the meter to the manual for-hire status when this
     * invoice was manual, clears the password flag that unlocks the duplicates button, and
     * dismisses the dialog.
     */
    private void onBtnCancel() {
        addLog("UserInteraction: btnCancel clicked");

        Message msg = Message.obtain(null, 27);
        msg.replyTo = mServiceResponse;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (manual)
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
        Model.invoiceDialogOpenedWithPassword = false;
        dismiss();
    }

    /**
     * Before any confirmation, with nothing prepared, the invoice is rebuilt and sent, and
     * SendInvoiceData.onPostExecute prints it once the send succeeds. Otherwise the prepared
     * message is sent and cleared. SendInvoiceData also calls this from its background thread for
     * report prints.
     */
    private void onBtnPrint() {
        if (!invoiceConfirmationWasTried && printingMessage == null) {
            ReCalculateInvoiceItems(true);
            return;
        }
        if (mService != null) {
            try {
                mService.send(printingMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printingMessage = null;
        printInvoiceFromReport = false;
    }

    /**
     * Asks the fiscal register service to reset daily statistics. The task ignores its arguments
     * and the result, so the toast reports a reset in every case.
     */
    private class ResetDailyStatistcs extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... objects) {
            FiscalRegister register = Model.getFiscalRegister();

            FiscalRegisterService frs = new FiscalRegisterService();
            frs.sendFRDailyStatisticsResetRequest(register);

            return null;
        }

        @Override
        protected void onPostExecute(Integer in) {
            hideLoading();
            hideReport();
            Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_reset_daily_statistics), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the test-print request to the service off the UI thread.
     */
    private class TestPrint extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... objects) {
            addLog("MSG_TEST_PRINT");
            Message msg = Message.obtain(null, NetCabService.MSG_TEST_PRINT);
            msg.replyTo = mServiceResponse;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer in) {
            hideLoading();
        }
    }

    /**
     * Fetches the daily statistics and, when a response arrives, sends the service a print request
     * carrying the report's consecutive number and its invoices. A null response leaves FRSuccess
     * false and shows an error toast.
     */
    private class PrintDailyStatistics extends AsyncTask<Object, Void, Integer> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private boolean FRSuccess = false;

        @Override
        protected Integer doInBackground(Object... objects) {

            FRSuccess = false;
            FiscalRegister register = Model.getFiscalRegister();
            FiscalRegisterService frs = new FiscalRegisterService();
            FiscalRegisterService.FRDailyStatisticsResponse res = frs.sendFRDailyStatisticsRequest(register, 24);

            if (res != null) {
                addLog("MSG_DAILY_STATISTICS_PRINT");
                Message msg = Message.obtain(null, NetCabService.MSG_PRINT_DAILY_STATISTICS);
                msg.replyTo = mServiceResponse;
                Bundle data = new Bundle();
                data.putInt("ConsecutiveNumber", res.dailyReportConsecutiveNumber);
                data.putParcelableArrayList("Invoices", res.invoices);
                msg.setData(data);
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                FRSuccess = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer in) {
            hideLoading();
            if (!FRSuccess)
                Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the daily invoices, sums them per payment type in floats, and fills the report with
     * one row per invoice plus a final totals row; each invoice row has its own print button for a
     * duplicate.
     */
    private class ShowDailyStatistics extends AsyncTask<Object, Void, ArrayList<Invoice>> {

        private boolean FRSuccess = false;

        FiscalRegisterService.FRDailyStatisticsResponse res;

        /**
         * Assigned from Model when the task is created. The totals row uses this field, while
         * doInBackground uses the register passed as argument 2.
         */
        FiscalRegister register = Model.getFiscalRegister();
        float dailyValue = 0;
        float orderValue = 0;
        float cashValue = 0;
        float monetaValue = 0;
        float cardValue = 0;
        float couponValue = 0;
        float appValue = 0;

        /**
         * Totals are shown with two decimals.
         */
        DecimalFormat df = new DecimalFormat("0.00");

        @Override
        protected ArrayList<Invoice> doInBackground(Object... objects) {
            FRSuccess = false;
            FiscalRegister register = (FiscalRegister) objects[2];

            FiscalRegisterService frs = new FiscalRegisterService();
            addLog("ShowDailyStatistics, sendFRDailyStatisticsRequest");
            res = frs.sendFRDailyStatisticsRequest(register, 24);

            if (res != null) {

                float amt;
                for (Invoice i : res.invoices) {
                    // A discounted invoice counts its discounted amount. Example: value 15.00
                    // discounted to 12.5 adds 12.5, not 15.00.
                    if (i.getAmountWithDiscount() > -1)
                        amt = (float) i.getAmountWithDiscount();
                    else
                        amt = i.value.setScale(2, RoundingMode.HALF_UP).floatValue();


                    dailyValue = dailyValue + amt;
                    // Payment types 1 to 6 each have a bucket; any other type counts only toward
                    // the daily total.
                    switch (i.getPaymentType()) {
                        case 1:
                            orderValue += amt;
                            break;
                        case 2:
                            cashValue += amt;
                            break;
                        case 3:
                            monetaValue += amt;
                            break;
                        case 4:
                            cardValue += amt;
                            break;
                        case 5:
                            couponValue += amt;
                            break;
                        case 6:
                            appValue += amt;
                            break;
                    }
                }
                FRSuccess = true;
                return res.invoices;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Invoice> inv) {
            // The report panel opens even when the request failed; the failure toast is then shown
            // over it.
            hideLoading();
            showReport();
            if (FRSuccess) {

                final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvDuplicates);
                recyclerView.setLayoutManager(new LinearLayoutManager(ctx));

                // An empty day hides the list and disables the end and print buttons, because
                // there is nothing to report or reset.
                if (inv.size() > 0) {
                    findViewById(R.id.tvEmptyList).setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    showDailyReportEnd.setEnabled(true);
                    showDailyReportConfirm.setEnabled(true);
                    recyclerView.setAdapter(new RecyclerView.Adapter() {
                        @NonNull
                        @Override
                        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.item_invoice_print, parent, false);
                            return new RecyclerView.ViewHolder(view) {
                                @Override
                                public String toString() {
                                    return super.toString();
                                }
                            };
                        }

                        @Override
                        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                            ImageButton ibPrint = holder.itemView.findViewById(R.id.ibPrint);
                            TextView tvInvoiceText = holder.itemView.findViewById(R.id.tvInvoiceText);

                            // Positions below inv.size() are invoices; the last position is the
                            // totals row.
                            if (position < inv.size()) {
                                ibPrint.setVisibility(View.VISIBLE);
                                Invoice invoice = inv.get(position);
                                String text = "";
                                // Document types 1 to 3 each get their own number prefix, built
                                // from premise id, device id and invoice number.
                                if (invoice.documentType == 1) {
                                    text += "\n" + ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + register.BusinessPremiseID + "-" + register.ElectronicDeviceID + "-" + invoice.invoiceNumber;
                                } else if (invoice.documentType == 2) {
                                    text += "\n" + ctx.getResources().getString(R.string.printing_order_form_number_prepend) + register.BusinessPremiseID + "-" + register.ElectronicDeviceID + "-" + invoice.invoiceNumber;
                                } else if (invoice.documentType == 3) {
                                    text += "\n" + "Moneta:" + register.BusinessPremiseID + "-" + register.ElectronicDeviceID + "-" + invoice.invoiceNumber;
                                }

                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
                                // The city prefix depends on company id 460; the time is formatted
                                // day.month.year hours:minutes.
                                text += "\n" + (NetCabSettings.getCompanyId() == 460 ? "Maribor, " : "Ljubljana, ") + sdf.format(invoice.issueDateTime.getTime());

                                //POSTAVKE:
                                text += "\n";
                                // The header and item columns use fixed widths because the text
                                // uses the receipt layout.
                                text += AlignLeftWithPadding("Naziv", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("Kol.", 7) + AlignRightWithPadding("Vred.", 7);

                                for (InvoiceItem itm : invoice.items) {
                                    // Item type 1 shows its amount as a whole number, and type 2
                                    // shows 3 decimals.
                                    if (itm.invoiceItemType == 1) {
                                        text += "\n" + AlignLeftWithPadding(itm.title, 11) + " " + AlignRightWithPadding(itm.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    } else if (itm.invoiceItemType == 2) {
                                        text += "\n" + AlignLeftWithPadding(itm.title, 11) + " " + AlignRightWithPadding(itm.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.amount.divide(new BigDecimal("1"), RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    } else if (itm.invoiceItemType == 4 || itm.invoiceItemType == 5) {
                                        text += "\n" + AlignLeftWithPadding(itm.title, 18) + " " + AlignRightWithPadding(itm.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    } else {
                                        // Other types show the rounded amount split by 60 as
                                        // "quotient:remainder". The legacy rounding constant 3 is
                                        // ROUND_FLOOR, so 125 gives "2:05".
                                        String price = itm.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                                        String sprice = String.format(Locale.UK, "%02d", itm.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                                        text += "\n" + AlignLeftWithPadding(itm.title, 11) + " " + AlignRightWithPadding(itm.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(price + ":" + sprice, 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                                    }
                                }

                                // The total is the gross value unless a discount exists, in which
                                // case the discounted amount replaces it.
                                String totalVal = invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();
                                //invoice discount
                                if (invoice.getAmountWithDiscount() > -1) {
                                    double discountValue;
                                    text += "\n";
                                    // A zero discounted amount shows the full value as the
                                    // discount and "0.0" as the total.
                                    if (invoice.getAmountWithDiscount() == 0) {
                                        discountValue = invoice.getAmountWithDiscount();
                                        totalVal = String.valueOf(discountValue);
                                        text += AlignLeftWithPadding("Popust", 20) + AlignRightWithPadding("-" + invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12);
                                    } else {
                                        String discValText = String.valueOf(invoice.value.doubleValue() - invoice.getAmountWithDiscount());
                                        discountValue = invoice.getAmountWithDiscount();
                                        totalVal = String.valueOf(discountValue);
                                        text += AlignLeftWithPadding("Popust", 20) + AlignRightWithPadding("-" + discValText, 12);
                                    }
                                }

                                text += "\n";
                                text += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(totalVal, 12);
                                tvInvoiceText.setText(text + "\n");

                                // Reprints this invoice through SendInvoiceData.
                                // printInvoiceFromReport makes the task send the print itself, and
                                // a discounted invoice gets its tax items recomputed first.
                                ibPrint.setOnClickListener(view -> {
                                    showLoading();
                                    FURS furs = new FURS(ctx);

                                    isDuplicatePrint = true;
                                    if (inv.get(position).getAmountWithDiscount() > -1)
                                        inv.get(position).calculateDiscountedTaxiItems(Model.getFiscalRegister());

                                    printInvoiceFromReport = true;
                                    printingMessage = null;

                                    SendInvoiceData sid = new SendInvoiceData();
                                    sid.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister(), inv.get(position));
                                });
                            } else {
                                // Totals row: one line per payment-type label from the resource
                                // array (indices 0 to 5), then tax and grand total.
                                ibPrint.setVisibility(View.GONE);

                                // summary row with totals per payment type
                                String s = AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[0], 22) + AlignRightWithPadding(df.format(orderValue), 10);
                                s += "\n";
                                s += AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[1], 22) + AlignRightWithPadding(df.format(cashValue), 10);
                                s += "\n";
                                s += AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[2], 22) + AlignRightWithPadding(df.format(monetaValue), 10);
                                s += "\n";
                                s += AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[3], 22) + AlignRightWithPadding(df.format(cardValue), 10);
                                s += "\n";
                                s += AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[4], 22) + AlignRightWithPadding(df.format(couponValue), 10);
                                s += "\n";
                                s += AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[5], 22) + AlignRightWithPadding(df.format(appValue), 10);
                                s += "\n";
                                // Tax is the gross minus gross / (1 + rate/100). Example: a total
                                // of 122 at 22 shows 22.00.
                                if (register.LegalEntityTaxableEntity)
                                    s += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_tax_amount), 22) + AlignRightWithPadding(df.format(dailyValue - dailyValue / (1 + register.LegalEntityTaxableEntityTaxRate.floatValue() / 100)), 10) + "\n";
                                s += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend_all), 22) + AlignRightWithPadding(df.format(dailyValue), 10);
                                tvInvoiceText.setText(s);
                            }
                        }


                        @Override
                        public int getItemCount() {
                            // One extra position for the totals row.
                            return inv.size() + 1;
                        }
                    });
                } else {
                    findViewById(R.id.tvEmptyList).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    showDailyReportEnd.setEnabled(false);
                    showDailyReportConfirm.setEnabled(false);
                }

            } else {
                Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends an invoice to the fiscal register service, or requests a duplicate when it already has
     * an id, and falls back to offline generation when enabled. It then adds the ZOI and QR code,
     * validates paid invoices with FURS when they have no EOR, and builds the print message for
     * onBtnPrint. Arguments are FURS, Context, register and Invoice in that order.
     */
    private class SendInvoiceData extends AsyncTask<Object, Void, Integer> {

        /**
         * Each flag is set in the background and read in onPostExecute.
         */
        private boolean FRConfirmed = false;
        private boolean offlineInvoiceGenerated = false;
        /**
         * Marks an offline duplicate so the invoice is not stored again as a new offline invoice.
         */
        private boolean isOfflineDuplicatePrint = false;
        /**
         * Set when another send already holds the static lock; onPostExecute then returns without
         * clearing that lock.
         */
        private boolean requestSkipped = false;

        OfflineFiscalHandler ofh = new OfflineFiscalHandler(getContext());

        @Override
        protected Integer doInBackground(Object... objects) {

            addLog("SendInvoiceData() doInBackground() started");

            // The check and the set happen under one class lock, so two sends started together
            // cannot both pass.
            synchronized (InvoiceDialog.class) {
                if (InvoiceDialog.isRequestSent) {
                    requestSkipped = true;
                    return null;
                } else InvoiceDialog.isRequestSent = true;
            }
            FURS furs = (FURS) objects[0];
            Context ctx = (Context) objects[1];
            FiscalRegister fiscalRegister = Model.getFiscalRegister();

            Invoice inv = (Invoice) objects[3];
            // The tax breakdown is rebuilt only when there is no discount; a discounted invoice
            // keeps the single entry from CalculateDiscountedTaxItems.
            if (inv.getAmountWithDiscount() == -1)
                inv = ReCalculateTaxItems(inv, fiscalRegister);

            FiscalRegisterService frs = new FiscalRegisterService();

            // A positive id means the invoice already exists on the server, so only a duplicate is
            // requested. If that fails in offline mode, the duplicate number is increased locally
            // and printing continues.
            if (inv.idInvoice > 0) {
                addLog("idInvoice > 0, print duplicate");
                FRConfirmed = frs.sendFRInvoiceDuplicateRequest(inv);
                if (!FRConfirmed && NetCabSettings.getEnableFiscalOfflineMode()) {
                    offlineInvoiceGenerated = true;
                    isOfflineDuplicatePrint = true;
                    inv.duplicateConsecutiveNumber++;
                }
            } else {
                addLog("idInvoice == 0, send data to FiscalRegister");
                // Order-form lines are 28 characters wide for one printer type and 32 for all
                // others.
                int orderFormLineSymbols = (PrintService._activePrinterType == PrintService.PrinterType.HaleMCT06) ? 28 : 32;
                String oft = "";
                String oftLine1 = "";
                String oftLine2 = "";
                String oftLine3 = "";
                String oftLine4 = "";
                String oftLine5 = "";

                // Payment types 1 and 5 get an order-form remark when the extended setting is on,
                // taken from the first job or, without jobs, from the target's company data.
                if (inv.getPaymentType() == 1 || inv.getPaymentType() == 5) {
                    if (NetCabSettings.getExtendedOrderFormPrintEnabled()) {
                        if (Model.getMyJobsCount() > 0) {
                            oft = "--------------------------------";
                            // Truncate's second argument is a character cap: one line for the rule
                            // and the passenger, three for the company, and two each for the from
                            // and to lines and the signature.
                            oft = Truncate(oft, orderFormLineSymbols, orderFormLineSymbols);
                            oftLine1 = ctx.getResources().getString(R.string.printing_invoice_company) + ReplaceBadText(Model.getMyJobsAtPosition(0).getOrderCompany());
                            oftLine1 = Truncate(oftLine1, orderFormLineSymbols * 3, orderFormLineSymbols);
                            oftLine2 = ctx.getResources().getString(R.string.printing_invoice_passenger) + ReplaceBadText(Model.getMyJobsAtPosition(0).getPassenger());
                            oftLine2 = Truncate(oftLine2, orderFormLineSymbols, orderFormLineSymbols);
                            oftLine3 = ctx.getResources().getString(R.string.printing_invoice_from) + ReplaceBadText(Model.getMyJobsAtPosition(0).getAddress());
                            oftLine3 = Truncate(oftLine3, orderFormLineSymbols * 2, orderFormLineSymbols);
                            oftLine4 = ctx.getResources().getString(R.string.printing_invoice_to) + ReplaceBadText(Model.getMyJobsAtPosition(0).getDestination());
                            oftLine4 = Truncate(oftLine4, orderFormLineSymbols * 2, orderFormLineSymbols);
                            oftLine5 = ctx.getResources().getString(R.string.printing_invoice_signature);
                            oftLine5 = Truncate(oftLine5, orderFormLineSymbols * 2, orderFormLineSymbols);
                            inv.orderFormRemark = oft + "\n" + "\n" + oftLine1 + "\n" + oftLine2 + "\n" + oftLine3 + "\n" + oftLine4;
                            // The signature line is added only when the job or company asks for a
                            // signature.
                            if (Model.getMyJobsAtPosition(0).getSignatureInvoice())
                                inv.orderFormRemark += "\n" + "\n" + oftLine5 + "\n";
                        } else if (target != null && target.getCompanyData() != null) {
                            oft = "--------------------------------";
                            oft = Truncate(oft, orderFormLineSymbols, orderFormLineSymbols);
                            oftLine1 = ctx.getResources().getString(R.string.printing_invoice_company) + ReplaceBadText(target.getCompanyData().CompanyName);
                            oftLine1 = Truncate(oftLine1, orderFormLineSymbols * 3, orderFormLineSymbols);
                            oftLine2 = ctx.getResources().getString(R.string.printing_invoice_passenger) + ReplaceBadText(target.getPassenger());
                            oftLine2 = Truncate(oftLine2, orderFormLineSymbols, orderFormLineSymbols);
                            oftLine3 = ctx.getResources().getString(R.string.printing_invoice_from) + ReplaceBadText(target.getAddress());
                            oftLine3 = Truncate(oftLine3, orderFormLineSymbols * 2, orderFormLineSymbols);
                            oftLine4 = ctx.getResources().getString(R.string.printing_invoice_to) + ReplaceBadText(target.getDestination());
                            oftLine4 = Truncate(oftLine4, orderFormLineSymbols * 2, orderFormLineSymbols);
                            oftLine5 = ctx.getResources().getString(R.string.printing_invoice_signature);
                            oftLine5 = Truncate(oftLine5, orderFormLineSymbols * 2, orderFormLineSymbols);
                            inv.orderFormRemark = oft + "\n" + "\n" + oftLine1 + "\n" + oftLine2 + "\n" + oftLine3 + "\n" + oftLine4;
                            if (target.getCompanyData().RequiresSignature)
                                inv.orderFormRemark += "\n" + "\n" + oftLine5 + "\n";
                        }
                    }

                }

                addLog("SendInvoiceData sendFRInvoiceRequest to FiscalRegister server");
                // The main request. Only on success is the invoice saved as the last server
                // invoice and treated as issued.
                FRConfirmed = frs.sendFRInvoiceRequest(inv, fiscalRegister);

                if (FRConfirmed) {
                    ofh.saveLastServerInvoiceToStorage(inv);

                    hasAlreadyBeenPrinted = true;

                    // Spinners are views, so they are locked through the main looper instead of
                    // from this background thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        spPaymentType.setEnabled(false);
                        spTariff.setEnabled(false);
                    });
                } else {
                    // If the server does not confirm and offline mode is on, the invoice is
                    // generated locally; when that succeeds it also counts as issued.
                    if (NetCabSettings.getEnableFiscalOfflineMode()) {
                        offlineInvoiceGenerated = ofh.generateOfflineInvoice(inv);
                        if (offlineInvoiceGenerated) {
                            hasAlreadyBeenPrinted = true;

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(() -> {
                                spPaymentType.setEnabled(false);
                                spTariff.setEnabled(false);
                            });


                        }
                    }
                }
            }

            if (FRConfirmed) {
                addLog("SendInvoiceData FRConfirmed, generating ZOI");

                // A ZOI shorter than 32 characters, or none at all, is regenerated before the QR
                // string and the 160x160 QR image are built from it.
                if (inv.zoi == null || inv.zoi.length() < 32) {
                    inv.zoi = Zoi.zoiString(inv, ctx, fiscalRegister);
                }
                inv.qrCodeString = Zoi.generateQRcodeString(inv.zoi, fiscalRegister, inv);
                inv.qrCode = QRCodeGenerator.GenerateQRCode(inv.qrCodeString, 160, 160);

                // Types 1 and 5 print as order forms without FURS validation.
                if (inv.getPaymentType() == 1 || inv.getPaymentType() == 5) {
                    addLog("MSG_ORDER_FORM_PRINT");
                    printingMessage = Message.obtain(null, NetCabService.MSG_PRINT_ORDER_FORM);
                    printingMessage.replyTo = mServiceResponse;
                    Bundle data = new Bundle();
                    data.putParcelable("Invoice", inv);
                    printingMessage.setData(data);
                    if (printInvoiceFromReport)
                        onBtnPrint();
                } else if (inv.getPaymentType() == 2 || inv.getPaymentType() == 3 || inv.getPaymentType() == 4 || inv.getPaymentType() == 6) {
                    // Types 2, 3, 4 and 6 are validated only when no EOR exists yet. Type 3 skips
                    // the FURS call but still reports validation to the register service, and a
                    // null FURS response leaves the EOR empty.
                    if (inv.eor == null || inv.eor.equals("")) {
                        addLog("SendInvoiceData validate invoice at FURS");
                        if (inv.getPaymentType() != 3) {
                            FURS.FURSInvoiceRequest requestMsg = furs.new FURSInvoiceRequest(inv, fiscalRegister);
                            FURS.FURSInvoiceResponse fursResponse = furs.SendInvoiceRequest(ctx, requestMsg, fiscalRegister);

                            if (fursResponse != null)
                                inv.eor = fursResponse.uniqueInvoiceID;
                        }
                        frs.sendFRInvoiceValidation(inv);
                    }

                    addLog("MSG_INVOICING_PRINT, paymentType: " + inv.getPaymentType());
                    printingMessage = Message.obtain(null, NetCabService.MSG_PRINT_INVOICE);
                    printingMessage.replyTo = mServiceResponse;
                    Bundle data = new Bundle();
                    data.putParcelable("Invoice", inv);
                    printingMessage.setData(data);
                    if (printInvoiceFromReport)
                        onBtnPrint();
                } else {
                    // Any other payment type prints as an invoice without validation.
                    addLog("MSG_INVOICING_PRINT, paymentType: " + inv.getPaymentType());
                    printingMessage = Message.obtain(null, NetCabService.MSG_PRINT_INVOICE);
                    printingMessage.replyTo = mServiceResponse;
                    Bundle data = new Bundle();
                    data.putParcelable("Invoice", inv);
                    printingMessage.setData(data);
                    if (printInvoiceFromReport)
                        onBtnPrint();
                }
            } else if (NetCabSettings.getEnableFiscalOfflineMode() && offlineInvoiceGenerated) {
                // Offline path: the same ZOI, QR and print preparation. A new offline invoice is
                // also stored for later, but an offline duplicate is not.
                if (inv.zoi == null || inv.zoi.length() < 32) {
                    inv.zoi = Zoi.zoiString(inv, ctx, fiscalRegister);
                }
                inv.qrCodeString = Zoi.generateQRcodeString(inv.zoi, fiscalRegister, inv);
                inv.qrCode = QRCodeGenerator.GenerateQRCode(inv.qrCodeString, 160, 160);

                if (inv.getPaymentType() == 1 || inv.getPaymentType() == 5) {
                    printingMessage = Message.obtain(null, NetCabService.MSG_PRINT_ORDER_FORM);
                    printingMessage.replyTo = mServiceResponse;
                    Bundle data = new Bundle();
                    data.putParcelable("Invoice", inv);
                    printingMessage.setData(data);
                    if (printInvoiceFromReport)
                        onBtnPrint();
                } else {
                    printingMessage = Message.obtain(null, NetCabService.MSG_PRINT_INVOICE);
                    printingMessage.replyTo = mServiceResponse;
                    Bundle data = new Bundle();
                    data.putParcelable("Invoice", inv);
                    printingMessage.setData(data);
                    if (printInvoiceFromReport)
                        onBtnPrint();
                }
                if (!isOfflineDuplicatePrint)
                    ofh.saveInvoiceToStorage(inv, fiscalRegister);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer in) {
            // Loading ends for every send, including a skipped one.
            hideLoading();
            if (requestSkipped)
                return;
            // Releases the shared lock so the next send can run.
            synchronized (InvoiceDialog.class) {
                isRequestSent = false;
            }
            addLog("SendInvoiceData invoice has been printed, FRConfirmed: " + FRConfirmed);

            // Failure shows a red status and unlocks the spinners only when nothing was issued.
            // The toast says the invoice was printed offline only when offline generation
            // succeeded.
            if (!FRConfirmed) {

                if (invoiceConfirmedTextView != null) invoiceConfirmedTextView.setVisibility(View.GONE);

                invoiceConfirmedStatusImage.setVisibility(View.VISIBLE);
                invoiceConfirmedStatusImage.setImageResource(R.drawable.ic_close_red_24dp);

                if (!hasAlreadyBeenPrinted) {
                    spTariff.setEnabled(true);
                    spPaymentType.setEnabled(true);
                }


                if (!NetCabSettings.getEnableFiscalOfflineMode()) {
                    Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
                } else {
                    if (offlineInvoiceGenerated)
                        Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_offline_printed), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
                }
            } else {

                // Success shows the confirmed text and a green status.
                if (invoiceConfirmedTextView != null) invoiceConfirmedTextView.setVisibility(View.VISIBLE);

                invoiceConfirmedStatusImage.setVisibility(View.VISIBLE);
                invoiceConfirmedStatusImage.setImageResource(R.drawable.ic_check_green_24dp);

                // print right away when no confirmation was tried before
                if (!invoiceConfirmationWasTried) {
                    // Setting the flag before printing means the next onBtnPrint sends only a
                    // prepared message and does not start another send.
                    invoiceConfirmationWasTried = true;
                    onBtnPrint();
                }
            }
        }
    }

    /**
     * Background step does nothing. onPostExecute opens the customer panel and points the shared
     * button fields at that panel's own views, so later loading and confirm calls act on them.
     */
    private class ShowCustomerDetails extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... objects) {
            return 0;
        }

        @Override
        protected void onPostExecute(Integer in) {
            showCustomer();

            // Reassigning these fields means showLoading and hideLoading now toggle the customer
            // panel's title, statistics, confirm and cancel controls.
            tvTitle = (TextView) findViewById(R.id.tvTitleCustomer);
            tvTitle.setOnClickListener(view -> hideCustomer());

            ivDailyStatistics = (ImageButton) findViewById(R.id.ivDailyStatisticsCustomer);
            ivDailyStatistics.setOnClickListener(view -> {
                addLog("UserInteraction: ivDailyStatistics clicked");
                FURS furs = new FURS(ctx);
                if (Model.getFiscalRegister() != null) {
                    showLoading();
                    ShowDailyStatistics sds = new ShowDailyStatistics();
                    sds.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister());
                }
            });

            ivShowRideDetails = (ImageButton) findViewById(R.id.ivShowRideDetailsCustomer);
            // Job data is read again, so the ride info and company fields reflect the current
            // first job.
            target = Model.getMyJobsAtPosition(0);
            if (target == null || target.getManualPickup())
                ivShowRideDetails.setVisibility(View.GONE);
            else {
                fillRideInfoData();
                fillCompanyDataFromTarget();
            }

            ivShowRideDetails.setOnClickListener(view -> {
                addLog("UserInteraction: ivShowRideDetails clicked");
                showRideInfo();
            });

            llCloseRideInfo = (Button) findViewById(R.id.btnClose);
            llCloseRideInfo.setOnClickListener(view -> {
                addLog("UserInteraction: llCloseRideInfo clicked");
                hideRideInfo();
            });

            // In this panel, cancel only returns to the invoice and does not close the dialog,
            // while confirm runs the normal confirm path.
            btnCancel = (Button) findViewById(R.id.btnCustomerCancel);
            btnCancel.setOnClickListener(view -> hideCustomer());

            btnConfirm = (Button) findViewById(R.id.btnCustomerConfirm);
            btnConfirm.setOnClickListener(view -> onBtnConfirm());
        }
    }

    /**
     * Sends the echo text "test1" to the fiscal service and shows whatever string comes back.
     */
    private class SendEcho extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... objects) {
            FURS furs = new FURS(getContext());
            return furs.SendEcho("test1", Model.getFiscalRegister());
        }

        @Override
        protected void onPostExecute(String in) {
            super.onPostExecute(in);

            Toast.makeText(getContext(), in, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches one earlier document by id, type and year. On success it shows the document as
     * receipt text with a button that reprints it as a duplicate; on an error code it shows a
     * message for that code.
     */
    private class ShowSelectedFiscalDuplicate extends AsyncTask<Object, Void, Integer> {

        private boolean FRSuccess = false;
        /**
         * Read again in the reprint click handler, which sends the fetched invoice.
         */
        FiscalRegisterService.FRSelectedInvoiceDuplicateDataResponse res;
        String txt;

        @Override
        protected void onPreExecute() {
            // Loading starts on the UI thread before the request, and both exits of onPostExecute
            // end it.
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            FRSuccess = false;
            String documentId = (String) objects[0];
            Context ctx = (Context) objects[1];
            int documentType = (int) objects[2];
            int issueYear = (int) objects[3];

            FiscalRegister register = Model.getFiscalRegister();
            FiscalRegisterService frs = new FiscalRegisterService();
            addLog("ShowSelectedFiscalDuplicate, requestInvoice: " + documentId);
            // A positive error code returns at once; a null response returns 1, which
            // onPostExecute shows as the fiscal alert.
            res = frs.sendFRSelectedInvoiceDuplicateDataRequest(register, documentId, documentType, issueYear);

            if (res != null) {
                if (res.errorCode > 0) {
                    return res.errorCode;
                }
                txt = "";

                final Invoice inv = res.invoice;
                txt = "";

                txt += "--------------------------------";

                // The number is built from the invoice's own premise and register codes, not the
                // current register's, because the document may come from another device.
                if (inv.documentType == 1) {
                    txt += "\n";
                    txt += ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + inv.businessPremiseCode + "-" + inv.registerCode + "-" + inv.invoiceNumber;
                } else if (inv.documentType == 2) {
                    txt += "\n";
                    txt += ctx.getResources().getString(R.string.printing_order_form_number_prepend) + inv.businessPremiseCode + "-" + inv.registerCode + "-" + inv.invoiceNumber;
                } else if (inv.documentType == 3) {
                    txt += "\n";
                    txt += "Moneta:" + inv.businessPremiseCode + "-" + inv.registerCode + "-" + inv.invoiceNumber;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
                txt += "\n";
                txt += (NetCabSettings.getCompanyId() == 460 ? "Maribor, " : "Ljubljana, ") + sdf.format(inv.issueDateTime.getTime());

                //POSTAVKE:
                txt += "\n";
                txt += AlignLeftWithPadding("Naziv", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("Kol.", 7) + AlignRightWithPadding("Vred.", 7);

                for (InvoiceItem itm : inv.items) {
                    if (itm.invoiceItemType == 1) {
                        txt += "\n" + AlignLeftWithPadding(itm.title, 11) + " " + AlignRightWithPadding(itm.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    } else if (itm.invoiceItemType == 2) {
                        txt += "\n" + AlignLeftWithPadding(itm.title, 11) + " " + AlignRightWithPadding(itm.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.amount.divide(new BigDecimal("1"), RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    } else if (itm.invoiceItemType == 4 || itm.invoiceItemType == 5) {
                        txt += "\n" + AlignLeftWithPadding(itm.title, 18) + " " + AlignRightWithPadding(itm.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    } else {
                        // Same "quotient:remainder" layout as the report, for example 125 gives
                        // "2:05".
                        String price = itm.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                        String sprice = String.format(Locale.UK, "%02d", itm.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                        txt += "\n" + AlignLeftWithPadding(itm.title, 11) + " " + AlignRightWithPadding(itm.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(price + ":" + sprice, 6) + " " + AlignRightWithPadding(itm.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    }
                }
                txt += "\n";
                txt += "--------------------------------" + "\n";

                // A missing value prints as "0".
                txt += AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(inv.value != null ? inv.value.setScale(2, RoundingMode.HALF_UP).toPlainString() : "0", 12);

                FRSuccess = true;
            }
            return res != null ? res.errorCode : 1;
        }

        @Override
        protected void onPostExecute(Integer in) {
            // Codes 1 to 3 have their own messages and any other positive code has none; in every
            // error case the previous result is cleared.
            if (in > 0) {

                switch (in) {
                    case 1:
                        Toast.makeText(ctx, ctx.getResources().getString(R.string.alert_fiscal_message), Toast.LENGTH_LONG).show();
                        break;

                    case 2:
                        Toast.makeText(ctx, "Napaka pri branju podatkov, preverite vnos.", Toast.LENGTH_LONG).show();
                        break;

                    case 3:
                        Toast.makeText(ctx, "Izbrani dokument ne obstaja.", Toast.LENGTH_LONG).show();
                        break;
                }

                ViewGroup ll = findViewById(R.id.llDuplicateData);
                ll.removeAllViews();
                hideLoading();
                return;
            }

            // Code 0 with FRSuccess false means a response came back without a usable document.
            hideLoading();

            if (FRSuccess) {

                // The previous result is replaced by one row: receipt text at weight 5 and a
                // button at weight 1.
                ViewGroup ll = findViewById(R.id.llDuplicateData);
                ll.removeAllViews();

                LinearLayout duplicateRow = new LinearLayout(ctx);
                duplicateRow.setOrientation(LinearLayout.HORIZONTAL);
                duplicateRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                TextView tv = new TextView(ctx);
                tv.setText(txt);
                // The dimension is in pixels, and dividing by scaledDensity turns it back into the
                // sp value setTextSize expects.
                int val = (int) ctx.getResources().getDimension(R.dimen.textsize20);
                tv.setTextSize(val / ctx.getResources().getDisplayMetrics().scaledDensity);
                tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(Typeface.MONOSPACE);

                ImageView btn = new ImageView(ctx);
                btn.setScaleType(ImageView.ScaleType.FIT_CENTER);

                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                btnParams.setMargins(0, val, 0, 0);

                btn.setLayoutParams(btnParams);

                // Tapping the button sends the fetched invoice; its positive id makes
                // SendInvoiceData request a duplicate.
                btn.setOnClickListener(view -> {
                    showLoading();
                    FURS furs = new FURS(ctx);

                    isDuplicatePrint = true;
                    SendInvoiceData sid = new SendInvoiceData();
                    sid.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, furs, ctx, Model.getFiscalRegister(), res.invoice);
                });

                duplicateRow.addView(tv);
                duplicateRow.addView(btn);

                ll.addView(duplicateRow);

            } else {
                Toast.makeText(getContext(), ctx.getResources().getString(R.string.invoice_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pads on the left to signs characters; longer text is returned whole, so no digit of an
     * amount is lost. "12.50" with 7 gives "  12.50".
     */
    private static String AlignRightWithPadding(String txt, int signs) {
        if (signs - txt.length() > 0) {
            int leftPadding = signs - txt.length();

            for (int i = 0; i < leftPadding; i++)
                txt = " " + txt;
        }
        return txt;
    }

    /**
     * Pads on the right and then cuts to exactly signs characters, so longer text is truncated.
     * Example: "Startnina T1" with 11 gives "Startnina T", and "Naziv" with 11 gives "Naziv" plus
     * six spaces.
     */
    private static String AlignLeftWithPadding(String txt, int signs) {
        if (signs - txt.length() > 0) {
            int rightPadding = signs - txt.length();

            for (int i = 0; i < rightPadding; i++)
                txt = txt + " ";
        }
        return txt.substring(0, signs);
    }

    /**
     * Fills the ride-info overlay from target, which must be non-null. Each optional row is shown
     * only when its text is non-empty and, for customer, passenger, payment type and preferred
     * tariff, only when its setting is on.
     */
    private void fillRideInfoData() {
        LinearLayout llDOrderCompany = (LinearLayout) findViewById(R.id.llDOrderCompany);
        LinearLayout llDRemark = (LinearLayout) findViewById(R.id.llDRemark);
        LinearLayout llDTripRemark = (LinearLayout) findViewById(R.id.llDTripRemark);
        LinearLayout llDCategory = (LinearLayout) findViewById(R.id.llDCategory);
        LinearLayout llDDestinationAddress = (LinearLayout) findViewById(R.id.llDDestinationAddress);
        LinearLayout llDCustomer = (LinearLayout) findViewById(R.id.llDCustomer);
        LinearLayout llDPassenger = (LinearLayout) findViewById(R.id.llDPassenger);
        LinearLayout llDTypeOfPayment = (LinearLayout) findViewById(R.id.llDTypeOfPayment);
        LinearLayout llDPreferedTariff = (LinearLayout) findViewById(R.id.llDPreferedTariff);
        LinearLayout llDComapnyOrderNote = (LinearLayout) findViewById(R.id.llDComapnyOrderNote);
        TextView tvDTargetAddress = (TextView) findViewById(R.id.tvDTargetAddress);
        TextView tvDOrderCompany = (TextView) findViewById(R.id.tvDOrderCompany);
        TextView tvDDestinationAddress = (TextView) findViewById(R.id.tvDDestinationAddress);
        TextView tvDRemark = (TextView) findViewById(R.id.tvDRemark);
        TextView tvDTripRemark = (TextView) findViewById(R.id.tvDTripRemark);
        TextView tvDCustomer = (TextView) findViewById(R.id.tvDCustomer);
        TextView tvDPassenger = (TextView) findViewById(R.id.tvDPassenger);
        TextView tvDTypeOfPayment = (TextView) findViewById(R.id.tvDTypeOfPayment);
        TextView tvDPreferedTariff = (TextView) findViewById(R.id.tvDPreferedTariff);
        TextView tvDComapnyOrderNote = (TextView) findViewById(R.id.tvDComapnyOrderNote);
        TextView tvDCategory = (TextView) findViewById(R.id.tvDCategory);
        TextView tvTPComment = (TextView) findViewById(R.id.tvTPComment);
        LinearLayout llTPComment = (LinearLayout) findViewById(R.id.llTPComment);

        addLog("get taximeter data");

        // Every trip field is read once and logged together to show exactly what the job carried.
        String tripAddress = target.getAddress();
        String tripRemarkCompanyOrder = target.getOrderCompany();
        String tripDestinationAddress = target.getDestination();
        String tripRemark = target.getRemark();
        String tripCustomer = target.getClient();
        String tripPassenger = target.getPassenger();
        String tripTypeOfPayment = target.getTypeOfPayment();
        String tripPreferedTariff = target.getPreferedTariff();
        String tripCategory = target.getCategory();
        String tripComment = target.getComment();
        String tripComapnyOrderNote = target.getComapnyOrderNote();
        String tripRemarkShort = target.getTripRemark();

        addLog("<address:" + tripAddress
                + "><company:" + tripRemarkCompanyOrder
                + "><destination:" + tripDestinationAddress
                + "><remark:" + tripRemark
                + "><customer:" + tripCustomer
                + "><passenger:" + tripPassenger
                + "><typeOfPayment:" + tripTypeOfPayment
                + "><preferedTariff:" + tripPreferedTariff
                + "><category:" + tripCategory
                + "><comment:" + tripComment
                + "><comapnyOrderNote:" + tripComapnyOrderNote
                + "><tripRemark:" + tripRemarkShort + ">");

        // With the custom-address setting, the remark is appended to the address, and the separate
        // remark row below stays hidden.
        String address = NetCabSettings.getPanCustomAddress() && tripRemark != null && tripRemark.length() > 0 ?
                tripAddress + tripRemark : tripAddress;

        tvDTargetAddress.setText(address);

        if (tripRemarkCompanyOrder != null && tripRemarkCompanyOrder.length() > 0) {
            tvDOrderCompany.setText(tripRemarkCompanyOrder);
            llDOrderCompany.setVisibility(View.VISIBLE);
        } else
            llDOrderCompany.setVisibility(View.GONE);

        if (tripDestinationAddress != null && tripDestinationAddress.length() > 0) {
            tvDDestinationAddress.setText(tripDestinationAddress);
            llDDestinationAddress.setVisibility(View.VISIBLE);
        } else
            llDDestinationAddress.setVisibility(View.GONE);

        if (NetCabSettings.getEnableCustomerDisplay() && tripCustomer != null && tripCustomer.length() > 0) {
            tvDCustomer.setText(tripCustomer);
            llDCustomer.setVisibility(View.VISIBLE);
        } else
            llDCustomer.setVisibility(View.GONE);

        if (NetCabSettings.getEnablePassengerDisplay() && tripPassenger != null && tripPassenger.length() > 0) {
            tvDPassenger.setText(tripPassenger);
            llDPassenger.setVisibility(View.VISIBLE);
        } else
            llDPassenger.setVisibility(View.GONE);

        if (NetCabSettings.getEnableTypeOfPayment() && tripTypeOfPayment != null && tripTypeOfPayment.length() > 0) {
            tvDTypeOfPayment.setText(tripTypeOfPayment);
            llDTypeOfPayment.setVisibility(View.VISIBLE);
        } else
            llDTypeOfPayment.setVisibility(View.GONE);

        if (NetCabSettings.getEnablePreferedTariff() && tripPreferedTariff != null && tripPreferedTariff.length() > 0) {
            tvDPreferedTariff.setText(tripPreferedTariff);
            llDPreferedTariff.setVisibility(View.VISIBLE);
        } else
            llDPreferedTariff.setVisibility(View.GONE);

        if (tripComapnyOrderNote != null && tripComapnyOrderNote.length() > 0) {
            tvDComapnyOrderNote.setText(tripComapnyOrderNote);
            llDComapnyOrderNote.setVisibility(View.VISIBLE);
        } else
            llDComapnyOrderNote.setVisibility(View.GONE);

        if (!NetCabSettings.getPanCustomAddress() && tripRemark != null && tripRemark.length() > 0) {
            tvDRemark.setText(tripRemark);
            llDRemark.setVisibility(View.VISIBLE);
        } else
            llDRemark.setVisibility(View.GONE);

        if (tripCategory != null && tripCategory.length() > 0) {
            tvDCategory.setText(tripCategory);
            llDCategory.setVisibility(View.VISIBLE);
        } else
            llDCategory.setVisibility(View.GONE);

        if (tripComment != null && tripComment.length() > 0) {
            tvTPComment.setText(tripComment);
            llTPComment.setVisibility(View.VISIBLE);

            Log.d(TAG, "comment VISIBLE " + tripComment);
        } else {
            llTPComment.setVisibility(View.GONE);
            Log.d(TAG, "comment GONE");
        }

        if (tripRemarkShort!= null && tripRemarkShort.length() > 0) {
            tvDTripRemark.setText(tripRemarkShort);
            llDTripRemark.setVisibility(View.VISIBLE);
            Log.d(TAG, "tripRemark VISIBLE " + tripRemarkShort);
        } else {
            llDTripRemark.setVisibility(View.GONE);
            Log.d(TAG, "tripRemark GONE ");
        }
    }

    /**
     * Makes text printable in ASCII: NFD splits accented letters into base letter plus mark, and
     * the marks are removed, so "Šola" becomes "Sola". It then strips the ", SLOVENIJA" and ",
     * SLOVENIA" suffixes.
     */
    private static String ReplaceBadText(String orig) {
        String tmp = Normalizer.normalize(orig, Normalizer.Form.NFD);
        String tmp1 = tmp.replaceAll("[^\\x00-\\x7F]", "");
        String tmp2 = tmp1.replace(", SLOVENIJA", "");
        String tmp3 = tmp2.replace(", SLOVENIA", "");
        return tmp3;
    }

    /**
     * Wraps text at spaces into rows of at most maxWidthInSigns characters, then cuts the whole
     * result to line characters, counting newlines. Example: "From: Main Street 12" at width 10
     * becomes "From:\nMain\nStreet 12 ", and a cap of 20 cuts it to "From:\nMain\nStreet 12".
     */
    private static String Truncate(String txt, int line, int maxWidthInSigns) {
        // Text that already fits within one row is not wrapped and only goes through the length
        // cap.
        if (maxWidthInSigns < txt.length()) {
            String[] parts = txt.split(" ");
            String currentRow = "";
            String er = "";
            for (String s : parts) {
                // The +1 reserves room for the trailing space. A single word longer than the width
                // gets a row of its own, and as the first word it leaves an empty row before it.
                if ((currentRow.length() + s.length() + 1) <= maxWidthInSigns) {
                    currentRow += (s + " ");
                } else {
                    er += (currentRow.trim() + "\n");
                    currentRow = (s + " ");
                }
            }
            if (currentRow.length() > 0) {
                er += currentRow;
            }
            if (er.endsWith("\n")) {
                int ispos = er.lastIndexOf("\n");
                if (ispos >= 0) {
                    StringBuilder b = new StringBuilder(er);
                    b.replace(ispos, ispos + 1, "");
                    txt = b.toString();
                } else
                    txt = er;
            } else {
                txt = er;
            }
        }

        // The cap counts characters, which is why callers pass the line width times the number of
        // rows allowed.
        if (txt.length() > line)
            return txt.substring(0, line);

        return txt;
    }
}

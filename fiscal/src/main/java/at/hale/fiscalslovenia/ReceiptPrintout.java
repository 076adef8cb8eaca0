/*
 * Builds Slovenian-language printouts: a receipt for one invoice and a summary of the last shift.
 * Both print methods switch mContext to an "sl" locale context and emit lines through the base
 * class helpers (e, t, r, l, c, hr). They then restore the earlier context and return the result
 * of finishJob. printInvoice reads mInvoice, so it needs an instance built from an Invoice;
 * printShift takes its data from the event log instead. The overridden r right-aligns text, and
 * trip formats one compact row per trip or cancellation in the shift list.
 */
package at.hale.fiscalslovenia;

import android.content.Context;
import android.text.TextUtils;

import at.hale.appcommon.BasePrintout;
import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Tariff;
import at.hale.fiscalslovenia.db.Tariffs;
import at.hale.fiscalslovenia.models.ShiftSums;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Trip;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ReceiptPrintout extends BasePrintout {

    /**
     * Null when built with only a draft id; only printShift works on such an instance.
     */
    private final Invoice mInvoice;
    private final Metadata mMetadata;

    /**
     * Both public constructors lead here. mMetadata is looked up with mContext as the superclass
     * constructor left it.
     */
    private ReceiptPrintout(HaleDevice device, Context context, Invoice invoice, String draftId) {
        super(context, getInterface(device, draftId));

        mInvoice = invoice;
        mMetadata = Metadata.getInstance(mContext);
    }

    /**
     * Leaves mInvoice null, so callers must use printShift, not printInvoice, on this instance.
     */
    public ReceiptPrintout(HaleDevice device, Context context, String draftId) {
        this(device, context, null, draftId);
    }

    /**
     * Takes the context from the invoice and uses the invoice id as the draft id.
     */
    public ReceiptPrintout(HaleDevice device, Invoice invoice) {
        this(device, invoice.getContext(), invoice, invoice.getId());
    }

    @Override
    protected boolean getDraftDefault() {
        return false;
    }

    boolean printInvoice() {
        final Trip trip = mInvoice.getTrip();
        final Driver driver = mMetadata.getLogin();
        final boolean isManual = mInvoice.isManual();

        mContext = mResources.getContextWithNewLocale("sl");

        // A positive copy count marks a reprint, whose heading shows the copy number and the
        // current print time; otherwise the plain invoice heading is used.
        if (mInvoice.getCopyCount() > 0) {
            e(getString(R.string.Invoice_Copy, mInvoice.getCopyCount()));
            t(R.string.Printed_On,
                    Formatter.timestamp(new GregorianCalendar()));
        }
        else {
            e(R.string.r_Invoice);
        }

        r(mInvoice.getId());
        r(Formatter.timestamp(mInvoice.getTimestamp()));

        l();
        appendHeader();
        l();

        t(R.string.Driver, driver == null ? "" : driver.getName());
        t(R.string.r_Trip_Type, mInvoice.getType().getName());
        if (mInvoice.getCancels() != null) {
            t(R.string.Cancels, mInvoice.getCancels().getId());
        }

        // Manual invoices skip start, end and duration. The trip is still read below for distance,
        // fare and extras, so getTrip must not return null even then.
        if (!isManual) {
            t(R.string.r_Start, Formatter.time24h(trip.getTimeStart()));
            t(R.string.End, Formatter.time24h(trip.getTimeEnd()));

            // Durations under an hour print as minutes only, e.g. 45 gives "45" through _m.
            // Otherwise hours and remainder are split, e.g. 135 gives 2 and 15 through _h_m.
            long duration = trip.getDuration(); // minutes
            t(R.string.Duration, duration < 60L ?
                    getString(R.string._m, Formatter.integer(duration)) :
                    getString(R.string._h_m,
                            Formatter.integer(duration / 60L),
                            Formatter.integer(duration % 60L)));
        }

        t(R.string.Distance,
                getString(R.string._km, Formatter.decimal1(trip.getDistance())));
        t(R.string.r_Fare,
                getString(R.string._Euro, Formatter.currency(trip.getFare())));
        t(R.string.Extras,
                getString(R.string._Euro,
                Formatter.currency(trip.getExtras())));

        // tips style 1: a given tip is printed on the invoice
        Double tip = mInvoice.getTip();
        // Printed only when tips are shown in the in-app style and the tip is non-null and above
        // zero, so a null or zero tip adds no line.
        if (mMetadata.showTips()
                && mMetadata.getTipsStyle() == Metadata.TIPS_STYLE_IN_APP
                && tip != null && tip > 0) {
            t(R.string.r_Tip,
                    getString(R.string._Euro, Formatter.currency(tip)));
        }

        if (mMetadata.printTariffs()) {
            l();
            // Stored, already rendered tariff text is preferred and printed line by line.
            // Otherwise the tariffs JSON is resolved against the current tariff set; an empty
            // result prints no header and no lines.
            if (mInvoice.getPrintTariffs() != null) {
                for (String line : mInvoice.getPrintTariffs().split("\n")) {
                    l(line);
                }
            }
            else if (mInvoice.getTariffs() != null) {
                Tariffs tariffs = Tariffs.getInstance(mContext);
                List<Tariff> list = Metadata.getTariffsFromJson(mInvoice.getTariffs(), tariffs);
                if (list.size() > 0) {
                    l(R.string._tariff_print_header_);
                    for (Tariff tariff : list) {
                        l(getString(
                                R.string._tariff_print_line_,
                                tariff.getId(),
                                tariff.getBasePrice(),
                                tariff.getPricePerKm(),
                                tariff.getPricePerHour()));
                    }
                    l();
                }
            }
        }

        hr();

        t(R.string.r_Amount_Due,
                getString(R.string._Euro,
                Formatter.currency(mInvoice.getTotal())));
        l();
        l();

        l(R.string.r_VAT_contained);

        // The VAT rate is held as a fraction and multiplied by 100 for display, so 0.22 is passed
        // as 22 to the percent string.
        t(
                getString(R.string._percent,
                        Formatter.currency(mInvoice.getVatRate() * 100)),
                getString(R.string._Euro,
                        Formatter.currency(mInvoice.getContainedVatAmount())));

        // tips style 0: an empty tip line is printed to be filled in by hand
        if (mMetadata.showTips()
                && mMetadata.getTipsStyle() == Metadata.TIPS_STYLE_EMPTY_LINE) {
            l();
            t(R.string.r_Tip, getString(R.string._Euro, "....."));
        }

        l();
        l();

        appendFooter();
        l();

        // A null or empty EOR or ZOI is replaced by the _empty_ string, so both labelled lines
        // always print.
        t(R.string.EOR,
                TextUtils.isEmpty(mInvoice.getEor()) ? getString(R.string._empty_) : mInvoice.getEor());
        l();
        t(R.string.ZOI,
                TextUtils.isEmpty(mInvoice.getZoi()) ? getString(R.string._empty_) : mInvoice.getZoi());

        l();
        // The QR payload comes from the invoice, while its size comes from the metadata settings.
        appendQr(mInvoice.getQrCodeContent(), mMetadata.getQrSize());

        l();

        mContext = mResources.giveUpNewLocaleContext();
        return finishJob();
    }

    boolean printShift() {
        // The driver is taken from the first event of the shift, or left null when the list is
        // empty. ShiftSums totals the same list, so the counters match the event rows below.
        final List<Event> list = EventLog.getInstance(mContext).getLastShift();
        final ShiftSums sums = new ShiftSums(list);
        final Driver driver = list.size() > 0 ? list.get(0).getDriver() : null;

        mContext = mResources.getContextWithNewLocale("sl");

        c(R.string.SHIFT_RECEIPT);
        appendHeader();

        GregorianCalendar now = new GregorianCalendar();
        t(Formatter.time24h(now), Formatter.date(now));
        l();
        t(R.string.Driver_ID, driver == null ? "" : String.valueOf(driver.getId()));
        l();
        c(R.string.SHIFT_CONTROL_COUNTER);
        l();

        t(R.string.HIRED,
                getString(R.string._km, Formatter.decimal1(sums.distance)));
        t(R.string.TRIPS, String.valueOf(sums.trips));

        t(R.string.SURCHARGES,
                getString(R.string._Euro, Formatter.currency(sums.extras)));
        t(R.string.FARES,
                getString(R.string._Euro, Formatter.currency(sums.fares)));

        t(R.string.TIPS,
                getString(R.string._Euro, Formatter.currency(sums.tips)));
        t(R.string.TOTAL,
                getString(R.string._Euro, Formatter.currency(sums.total)));

        // One line per VAT rate in sums.rates, with its amount looked up in vatTotals under the
        // same rate key.
        for (String rate: sums.rates) {
            t(
                    getString(R.string.VAT_, rate),
                    getString(R.string._Euro, Formatter.currency(sums.vatTotals.get(rate))));
        }

        l();
        l(R.string.BEG_END_OCC_TOTAL);
        // Holds the previous event's timestamp, so a date line is added only when isSameDay
        // reports a change between consecutive events.
        Calendar lastDate = null;

        for (Event event : list) {

            if (!isSameDay(lastDate, event.getTimestamp())) {
                r(getString(R.string.DATE_, Formatter.date(event.getTimestamp())));
            }
            lastDate = event.getTimestamp();

            String line = null;
            switch (event.getType()) {
                case SHIFT_START:
                    // A shift start without a driver adds no line.
                    if (event.getDriver() != null) {
                        line = getString(R.string.BEG_, Formatter.time24h(event.getTimestamp()));
                    }
                    break;
                case SHIFT_END:
                    line = getString(R.string.END_, Formatter.time24h(event.getTimestamp()));
                    break;
                case TRIP:
                case CANCEL:
                    // Trips and cancellations both print a trip row; line stays null, so nothing
                    // else is added for them.
                    trip(event.getInvoice());
                    break;
                default:
                    line = null;
            }
            if (line != null) {
                l(line);
            }

        }

        mContext = mResources.giveUpNewLocaleContext();
        return finishJob();
    }

    @Override
    protected ReceiptPrintout r(String message) {
        if (message == null) {
            message = "";
        }
        // Pads to the right edge of the last printed row. With width 32, a 10-char message gets 22
        // spaces. A 40-char message gets 32 - 8 = 24, so its tail ends flush right on the second
        // row. A null or empty message gets a full blank row.
        int pad = width() - message.length()%width();
        l(ws(pad) + message);
        return this;
    }

    protected ReceiptPrintout trip(Invoice invoice) {
        if (invoice != null) {
            Trip trip = invoice.getTrip();

            String distance = Formatter.decimal1(trip.getDistance());
            String total = Formatter.currency(invoice.getTotal());

            // The row holds start time, a separator ("-" once the invoice has a printed value, a
            // space before), end time, distance padded to 7 chars and total padded to 8. A null
            // invoice prints nothing.
            l(String.format("%s%s%s %s %s",
                    Formatter.time24h(trip.getTimeStart()),
                    invoice.getPrinted() == null ? " " : "-",
                    Formatter.time24h(trip.getTimeEnd()),
                    ws(7 - distance.length()) + distance,
                    ws(8 - total.length()) + total));
        }
        return this;
    }

}

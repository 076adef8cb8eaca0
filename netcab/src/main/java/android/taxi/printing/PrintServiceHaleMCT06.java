/*
 * Builds receipt print jobs for the at.hale toolkit Printer and sends them in order. The receipts
 * are invoices with a tax table, EOR/ZOI codes and a QR bitmap, order forms, daily statistics
 * listing each invoice with per-payment-type totals, and a one-line test print. Each public Print
 * method builds a PrintJob line by line. The Align helpers pad columns to a 28-character width,
 * and PrintLine ends each line. The finished job is added to pendingJobs and printJobs sends it.
 * Initialize must run first, since it stores the shared static printer and registers this object
 * as the finish listener whose callback drains the queue again.
 */
package android.taxi.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.taxi.R;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.PrintJob;
import at.hale.toolkit.Printer;
import at.hale.toolkit.exceptions.NotYetConnectedException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the toolkit's finished-job listener, so each completed print starts another pass over
 * the pending queue; all instances share the static printer and job counter.
 */
public class PrintServiceHaleMCT06 implements Printer.OnFinishedListener {

    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);
    /**
     * Public and static, so every instance and outside code see the printer from the latest
     * Initialize; the Print methods need it set before printJobs calls print on it.
     */
    public static Printer printer;

    /**
     * Static counter shared by all instances; each new job takes its current value as a string id
     * and post-increments it, so ids run "0", "1", "2" and onFinished logs that id back.
     */
    private static int printerJobId = 0;
    /**
     * Paper line width in characters; the table layouts below add up to it, e.g. 10+6+6+6 for the
     * item header and 18+10 for total rows.
     */
    private static int LINE_CHAR_COUNT = 28;

    /**
     * FIFO of built jobs not yet accepted by the printer; a job leaves the head only after print
     * returns without NotYetConnectedException.
     */
    private ArrayList<PrintJob> pendingJobs = new ArrayList<PrintJob>();

    //----------------------Initialize-----------------------------------//
    public void Initialize(Printer newPrinter)
    {
        // Replaces the shared static printer, so a later Initialize on any instance changes the
        // printer every instance uses.
        printer = newPrinter;
        printer.addOnFinishedListener(this);
        // Starts an empty queue, dropping any jobs still waiting from before.
        pendingJobs = new ArrayList<PrintJob>();
    }

    //----------------------PrintInvoice---------------------------------//
    public void PrintInvoice(Context context, Invoice invoice, FiscalRegister fr)
    {
        PrintJob printerInstance = new PrintJob(String.valueOf(printerJobId++));

        printerInstance.setSpacingLines(0);

        // Either the printer's stored header is used, or the issuer block is printed from the
        // fiscal register: title, address, post, tax number and an optional phone; the same block
        // is repeated in PrintOrderForm and PrintDailyStatistics, so a layout change needs all
        // three.
        if(fr.UseHALEPrintingHeader)
        {
            printerInstance.append(PrintJob.HEADER);
        }
        else {
            printerInstance.append(PrintLine(fr.LegalEntityTitle));
            printerInstance.append(PrintLine(fr.LegalEntityAddress));
            printerInstance.append(PrintLine(fr.LegalEntityPost));

            // For a taxable entity the number gets the "SI" prefix after the resource label;
            // otherwise the label is replaced by the literal "DS:" and no prefix is added, giving
            // "DS: " followed by the number.
            String prefix = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
            String vatPrefix = "";
            if (fr.LegalEntityTaxableEntity)
            {
                vatPrefix = "SI";
            } else {
                prefix = "DS:";
            }

            printerInstance.append(PrintLine(prefix + " " + vatPrefix + fr.LegalEntityVATNumber));

            // The phone line is skipped when the number is null or empty.
            if (fr.PhoneNumber != null && fr.PhoneNumber.length() > 0)
                printerInstance.append(PrintLine(fr.PhoneNumber));
        }

        printerInstance.append(PrintLine(" "));

        // The full customer block is printed only when all four customer fields are non-null and
        // non-empty; "".compareTo(x) != 0 is the emptiness test.
        if(invoice.customerAddress != null && "".compareTo(invoice.customerAddress) != 0 &&
                invoice.customerTitle != null && "".compareTo(invoice.customerTitle) != 0 &&
                invoice.customerPost != null && "".compareTo(invoice.customerPost) != 0 &&
                invoice.customerVATNumber != null && "".compareTo(invoice.customerVATNumber) != 0) {
            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to)));

            printerInstance.append(PrintLine(invoice.customerTitle));
            printerInstance.append(PrintLine(invoice.customerAddress));
            printerInstance.append(PrintLine(invoice.customerPost));

            // The customer tax line reuses the issuer tax-number label but never adds the SI
            // prefix.
            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber));

            printerInstance.append(PrintLine(" "));
        }
        else if (NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled() && invoice.partialCustomerDataIsPresent())
        {
            // extra: print partial customer data in case of missing data

            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to)));

            // Partial mode runs when the setting is on and partialCustomerDataIsPresent holds; it
            // prints the heading and then only those customer fields that are non-null and
            // non-empty.
            if (invoice.customerTitle != null && !invoice.customerTitle.isEmpty())
                printerInstance.append(PrintLine(invoice.customerTitle));

            if (invoice.customerAddress != null && !invoice.customerAddress.isEmpty())
                printerInstance.append(PrintLine(invoice.customerAddress));

            if (invoice.customerPost != null && !invoice.customerPost.isEmpty())
                printerInstance.append(PrintLine(invoice.customerPost));

            if (invoice.customerVATNumber != null && !invoice.customerVATNumber.isEmpty())
                printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber));

            printerInstance.append(PrintLine(" "));

        }

        printerInstance.setSpacingLines(0);

        // A new invoice takes the register's current premise and device IDs. A duplicate request
        // takes the codes stored on the invoice, so a reprint shows the numbers the invoice was
        // issued under, in premise-device-number form.
        if(!invoice.isDuplicateRequest) {
            printerInstance.append(
                    PrintLine(
                            context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber
                    )
            );
        } else {
            printerInstance.append(
                    PrintLine(
                            context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + invoice.businessPremiseCode + "-" + invoice.registerCode + "-" + invoice.invoiceNumber
                    )
            );
        }

        // The duplicate counter line appears only for values above zero.
        if (invoice.duplicateConsecutiveNumber > 0)
            printerInstance.append(
                    PrintLine(
                            context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + invoice.duplicateConsecutiveNumber
                    )
            );



        // Pattern prints day.month.year and a 24-hour hour:minute; this constructor formats with
        // the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The place name before the date depends only on the company id: 460 gives Maribor, any
        // other value gives Ljubljana.
        printerInstance.append(
                PrintLine(
                    NetCabSettings.getCompanyId() == 460 ? "Maribor, " + dateFormat.format(invoice.issueDateTime.getTime()): "Ljubljana, " + dateFormat.format(invoice.issueDateTime.getTime())
                )
        );

        printerInstance.setSpacingLines(0);
        // Header widths 10+6+6+6 fill the 28-character line; item rows use 10+1+5+1+5+1+5, also
        // 28.
        printerInstance.append(PrintLine(AlignLeftWithPadding("Naziv", 10) + AlignRightWithPadding("Cena", 6) + AlignRightWithPadding("Kol.", 6) + AlignRightWithPadding("Vred.", 6)));
        printerInstance.append(PrintLine("----------------------------"));

        // Row layout follows invoiceItemType: 1 rounds the amount to a whole number, 2 to three
        // decimals, 4 and 5 drop the price column and widen the title to 15, and any other type
        // shows the amount as minutes:seconds.
        for(InvoiceItem item : invoice.items)
        {

            if (item.invoiceItemType == 1)
            {
                // Titles longer than 10 are cut by AlignLeftWithPadding. Numbers wider than 5 are
                // kept whole by AlignRightWithPadding, so a value of 123.45 takes 6 characters and
                // the row grows to 29.
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                        AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

            } else if (item.invoiceItemType == 2)
            {
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                        AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

            }  else if (item.invoiceItemType == 4 || item.invoiceItemType == 5)
            {
                // Layout 15+1+5+1+5 makes 27 characters, one short of the line width.
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 15) + " " +
                        AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

            } else {

                // amount is printed as minutes:seconds
                String remainder = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                // Rounds the amount to whole seconds, then divides with rounding mode 3 (floor) at
                // scale 0. For example, 135 gives min "2" and remainder "15", printed as "2:15".
                // Seconds are zero-padded, so 125 prints as "2:05".
                String min = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();

                // The time column is min + ":" + remainder in a width of 5, so up to 99:59 fits
                // without widening the row.
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                        AlignRightWithPadding(min + ":" + remainder, 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));
            }
        }

        printerInstance.append(PrintLine("----------------------------"));
        printerInstance.append(PrintLine(" "));

        // A getAmountWithDiscount result above -1 means a discounted total is set; -1 or lower
        // skips the discount block, and the total stays invoice.value.
        if(invoice.getAmountWithDiscount() > -1) {

            // A discounted total of exactly 0 prints the whole value as negative through
            // String.valueOf on a double, so 20.00 prints as -20.0, not with two fixed decimals.
            if(invoice.getAmountWithDiscount() == 0)
                printerInstance.append(PrintLine(AlignLeftWithPadding("Popust:", 18) +  AlignRightWithPadding(String.valueOf(- invoice.value.setScale(2, RoundingMode.HALF_UP).doubleValue()), 10)));
            else {

                // The discount is the discounted total minus the full value, negative when the
                // price drops: a value of 20.00 with a discounted total of 15 gives -5.00.
                double discount = - (invoice.value.doubleValue() - invoice.getAmountWithDiscount());

                printerInstance.append(PrintLine(AlignLeftWithPadding("Popust:", 18) + AlignRightWithPadding(String.format(Locale.UK,"%.2f", discount), 10)));
            }

            printerInstance.append(PrintLine("Popust se obracuna kot promocija Primer Podjetja d.o.o."));
            printerInstance.append(PrintLine("----------------------------"));
        }

        printerInstance.setSpacingLines(0);
        // The tax table uses 10+9+9 columns; each InvoiceTaxItem gives one row with its rate text
        // as is and both amounts rounded half-up to two decimals.
        printerInstance.append(PrintLine(AlignLeftWithPadding("DDV %", 10) + AlignRightWithPadding("Osnova", 9) + AlignRightWithPadding("Zn. DDV", 9)));

        for(InvoiceTaxItem item : invoice.taxItems)
        {
            printerInstance.append(PrintLine(AlignLeftWithPadding(item.taxRate, 10) + AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 9) + AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 9)));
        }

        // Non-taxable issuers get an extra notice line, padded or cut to exactly 28 characters.
        if(!fr.LegalEntityTaxableEntity)
            printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text),28)));

        printerInstance.append(PrintLine(" "));

        // The total defaults to the full value. When a discount is set it becomes the discounted
        // amount formatted with Locale.UK to two decimals, so the separator is a dot: 15 prints as
        // 15.00 in the 18+10 row.
        String totalValue = invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();

        if (invoice.getAmountWithDiscount() > -1)
            totalValue = String.format(Locale.UK,"%.2f", invoice.getAmountWithDiscount());

        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 18) + AlignRightWithPadding(totalValue, 10)));

        printerInstance.append(PrintLine(" "));

        // The payment type line is printed only for document types 1 and 3.
        if(invoice.documentType == 1 || invoice.documentType == 3) {
            String paymentType = "";

            // Payment types 2, 3, 4 and 6 map to their own string resources; any other value
            // leaves the text blank but the label line is still printed.
            switch (invoice.paymentType) {
                case 2:
                    paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_2);
                    break;
                case 3:
                    paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_3);
                    break;
                case 4:
                    paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_4);
                    break;
                case 6:
                    paymentType = context.getResources().getString(R.string.printing_invoice_payment_type_6);
                    break;
                default:
                    break;
            }

            printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_payment_type_prepend), 18) + AlignRightWithPadding(paymentType, 10)));
            printerInstance.append(PrintLine(" "));
        }

        // The operator comes from the fiscal register, not from the invoice.
        printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fr.OperatorTitle));
        printerInstance.append(PrintLine(" "));
        printerInstance.setSpacingLines(0);

        // The EOR line is skipped when null or empty, while the ZOI line is always printed, so an
        // unset zoi shows as "null" through string concatenation.
        if (invoice.eor != null && !invoice.eor.equals(""))
            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_eor_prepend) + " " + invoice.eor));

        printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_zoi_prepend) + " " + invoice.zoi));
        // Spacing is raised to 3 just before the QR rows are appended.
        printerInstance.setSpacingLines(3);
        // Turns the invoice's QR bitmap into 1-bit rows and appends them to this job as graphics.
        PrintBitmap(invoice.qrCode, printerInstance);

        pendingJobs.add(printerInstance);

        // Queues then sends: printJobs pushes this job, and any job still waiting, to the printer
        // in FIFO order.
        printJobs();
    }

    //----------------------PrintOrderForm-------------------------------//
    public void PrintOrderForm(Context context, Invoice invoice, FiscalRegister fr)
    {
        PrintJob printerInstance = new PrintJob(String.valueOf(printerJobId++));

        printerInstance.setSpacingLines(0);

        if(fr.UseHALEPrintingHeader)
        {
            printerInstance.append(PrintJob.HEADER);
        }
        else {
            printerInstance.append(PrintLine(fr.LegalEntityTitle));
            printerInstance.append(PrintLine(fr.LegalEntityAddress));
            printerInstance.append(PrintLine(fr.LegalEntityPost));

            String prefix = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
            String vatPrefix = "";
            if (fr.LegalEntityTaxableEntity)
            {
                vatPrefix = "SI";
            } else {
                prefix = "DS:";
            }

            printerInstance.append(PrintLine(prefix + " " + vatPrefix + fr.LegalEntityVATNumber));

            if (fr.PhoneNumber != null && fr.PhoneNumber.length() > 0)
                printerInstance.append(PrintLine(fr.PhoneNumber));
        }

        printerInstance.append(PrintLine(" "));

        // Company id 470 adds a fixed five-line recipient block before any customer data.
        if(NetCabSettings.getCompanyId() == 470) {
            printerInstance.append(PrintLine("Za"));
            printerInstance.append(PrintLine("Vzorec Prevozi"));
            printerInstance.append(PrintLine("Vzorcna ulica 1"));
            printerInstance.append(PrintLine("0000 Mesto"));
            printerInstance.append(PrintLine("ID za DDV: 00000000"));
            printerInstance.append(PrintLine(" "));
        }

        // Same full or partial customer rules as in PrintInvoice.
        if(invoice.customerAddress != null && "".compareTo(invoice.customerAddress) != 0 &&
                invoice.customerTitle != null && "".compareTo(invoice.customerTitle) != 0 &&
                invoice.customerPost != null && "".compareTo(invoice.customerPost) != 0 &&
                invoice.customerVATNumber != null && "".compareTo(invoice.customerVATNumber) != 0) {
            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to)));

            printerInstance.append(PrintLine(invoice.customerTitle));
            printerInstance.append(PrintLine(invoice.customerAddress));
            printerInstance.append(PrintLine(invoice.customerPost));

            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber));

            printerInstance.append(PrintLine(" "));
        }
        else if (NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled() && invoice.partialCustomerDataIsPresent())
        {
            // extra: print partial customer data in case of missing data

            printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to)));

            if (invoice.customerTitle != null && !invoice.customerTitle.isEmpty())
                printerInstance.append(PrintLine(invoice.customerTitle));

            if (invoice.customerAddress != null && !invoice.customerAddress.isEmpty())
                printerInstance.append(PrintLine(invoice.customerAddress));

            if (invoice.customerPost != null && !invoice.customerPost.isEmpty())
                printerInstance.append(PrintLine(invoice.customerPost));

            if (invoice.customerVATNumber != null && !invoice.customerVATNumber.isEmpty())
                printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber));

            printerInstance.append(PrintLine(" "));

        }

        printerInstance.setSpacingLines(0);
        // Order forms print the order-form label and invoiceNumber only, with no premise or device
        // codes, and this line is the same for duplicates.
        printerInstance.append(
                PrintLine(
                        context.getResources().getString(R.string.printing_order_form_number_prepend) + " " + invoice.invoiceNumber
                )
        );

        if (invoice.duplicateConsecutiveNumber > 0)
            printerInstance.append(
                    PrintLine(
                            context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + invoice.duplicateConsecutiveNumber
                    )
            );

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        printerInstance.append(
                PrintLine(
                        NetCabSettings.getCompanyId() == 460 ? "Maribor, " + dateFormat.format(invoice.issueDateTime.getTime()): "Ljubljana, " + dateFormat.format(invoice.issueDateTime.getTime())
                )
        );

        printerInstance.append(PrintLine(" "));
        printerInstance.setSpacingLines(0);
        printerInstance.append(PrintLine(AlignLeftWithPadding("Naziv", 10) + AlignRightWithPadding("Cena", 6) + AlignRightWithPadding("Kol.", 6) + AlignRightWithPadding("Vred.", 6)));
        printerInstance.append(PrintLine("----------------------------"));

        // Item rows follow the same invoiceItemType rules and column widths as in PrintInvoice.
        for(InvoiceItem item : invoice.items)
        {
            if (item.invoiceItemType == 1)
            {
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                        AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));


            } else if (item.invoiceItemType == 2)
            {
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                        AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));


            } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5)
            {
                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 15) + " " +
                        AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

            } else {

                // amount is printed as minutes:seconds
                String min = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                String remainder = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                        AlignRightWithPadding(min + ":" + remainder, 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));
            }
        }

        // Unlike the invoice, no blank line follows the closing rule before the discount block.
        printerInstance.append(PrintLine("----------------------------"));

        // Same discount rules and Locale.UK two-decimal format as in PrintInvoice.
        if(invoice.getAmountWithDiscount() > -1) {

            if(invoice.getAmountWithDiscount() == 0)
                printerInstance.append(PrintLine(AlignLeftWithPadding("Popust:", 18) +  AlignRightWithPadding(String.valueOf(- invoice.value.setScale(2, RoundingMode.HALF_UP).doubleValue()), 10)));
            else {

                double discount = - (invoice.value.doubleValue() - invoice.getAmountWithDiscount());

                printerInstance.append(PrintLine(AlignLeftWithPadding("Popust:", 18) + AlignRightWithPadding(String.format(Locale.UK,"%.2f", discount), 10)));
            }

            printerInstance.append(PrintLine("Popust se obracuna kot promocija Primer Podjetja d.o.o."));

            printerInstance.append(PrintLine("----------------------------"));
        }

        printerInstance.setSpacingLines(0);
        printerInstance.append(PrintLine(AlignLeftWithPadding("DDV %", 10) + AlignRightWithPadding("Osnova", 9) + AlignRightWithPadding("Zn. DDV", 9)));

        for(InvoiceTaxItem item : invoice.taxItems)
        {
            printerInstance.append(PrintLine(AlignLeftWithPadding(item.taxRate, 10) + AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 9) + AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 9)));
        }

        if(!fr.LegalEntityTaxableEntity)
            printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text),28)));

        printerInstance.append(PrintLine(" "));

        String totalValue = invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();

        if (invoice.getAmountWithDiscount() > -1)
            totalValue = String.format(Locale.UK,"%.2f", invoice.getAmountWithDiscount());

        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 18) + AlignRightWithPadding(totalValue, 10)));

        printerInstance.append(PrintLine(" "));

        // Order forms end with the operator, an optional remark and three blank lines; there is no
        // payment line, EOR, ZOI or QR code.
        printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fr.OperatorTitle));

        // The remark is printed whenever it is non-null, so an empty remark gives a line holding
        // only the carriage return.
        if (invoice.orderFormRemark != null)
            printerInstance.append(PrintLine(invoice.orderFormRemark));

        printerInstance.append(PrintLine(" "));
        printerInstance.append(PrintLine(" "));
        printerInstance.append(PrintLine(" "));

        pendingJobs.add(printerInstance);

        printJobs();
    }

    //----------------------PrintShiftReport-----------------------------//
    public void PrintShiftReport(Context context, ShiftRecord shift, FiscalRegister fr)
    {
    }

    //----------------------PrintDailyStatistics-------------------------//
    float dailyValue = 0f;
    /**
     * Running totals for PrintDailyStatistics, kept as instance fields; each call resets them at
     * its start, and they keep their last values afterwards.
     */
    float orderValue = 0f;
    float cashValue = 0f;
    float monetaValue = 0f;
    float cardValue = 0f;
    float couponValue = 0f;
    float appValue = 0f;

    public void PrintDailyStatistics(Context context, ArrayList<Invoice> invoices,
                                     FiscalRegister fr, int consecutiveNumber)
    {
        PrintJob printerInstance = new PrintJob(String.valueOf(printerJobId++));

        // The report header prints with spacing 1; each invoice block below switches to 0 and
        // never back.
        printerInstance.setSpacingLines(1);

        // Zeroing first keeps a second report from adding onto the totals of the first.
        dailyValue = 0f;
        orderValue = 0f;
        cashValue = 0f;
        monetaValue = 0f;
        cardValue = 0f;
        couponValue = 0f;
        appValue = 0f;

        // DecimalFormat "0.00" uses the default locale's symbols, unlike the Locale.UK formatting
        // used for discounts.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        if(fr.UseHALEPrintingHeader)
        {
            printerInstance.append(PrintJob.HEADER);
        }
        else {
            printerInstance.append(PrintLine(fr.LegalEntityTitle));
            printerInstance.append(PrintLine(fr.LegalEntityAddress));
            printerInstance.append(PrintLine(fr.LegalEntityPost));

            String prefix = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
            String vatPrefix = "";
            if (fr.LegalEntityTaxableEntity)
            {
                vatPrefix = "SI";
            } else {
                // Here a non-taxable issuer keeps the resource label with each "ID" replaced by
                // "DS", instead of the literal "DS:" used on invoices and order forms.
                prefix = prefix.replaceAll("ID", "DS");
            }

            printerInstance.append(PrintLine(prefix + " " + vatPrefix + fr.LegalEntityVATNumber));

            if (fr.PhoneNumber != null && fr.PhoneNumber.length() > 0)
                printerInstance.append(PrintLine(fr.PhoneNumber));
        }

        printerInstance.append(PrintLine(" "));

        printerInstance.append(PrintLine(context.getResources().getString(R.string.printing_daily_statistics_title) + " " + consecutiveNumber));

        // Each invoice gets its own block: separator, a number line chosen by documentType, date,
        // column header, item rows, optional discount and value. Document types other than 1, 2
        // and 3 print no number line.
        for(Invoice invoice : invoices) {
            printerInstance.setSpacingLines(0);
            printerInstance.append(PrintLine("----------------------------"));

            // All three labelled types use the register's current premise and device IDs, not
            // codes stored on the invoice.
            if(invoice.documentType == 1)
                printerInstance.append(
                        PrintLine(
                               context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber
                        )
                );
            else if(invoice.documentType == 2)
                printerInstance.append(
                        PrintLine(
                                context.getResources().getString(R.string.printing_order_form_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber
                        )
                );
            else if(invoice.documentType == 3)
                printerInstance.append(
                        PrintLine(
                                "Moneta:" + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + invoice.invoiceNumber
                        )
                );

            // A new formatter is built for each invoice, with the same pattern and place rule as
            // the invoice header.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            printerInstance.append(
                    PrintLine(
                            NetCabSettings.getCompanyId() == 460 ? "Maribor, " + dateFormat.format(invoice.issueDateTime.getTime()): "Ljubljana, " + dateFormat.format(invoice.issueDateTime.getTime())
                    )
            );
            printerInstance.append(PrintLine(AlignLeftWithPadding("Naziv", 10) + AlignRightWithPadding("Cena", 6) + AlignRightWithPadding("Kol.", 6) + AlignRightWithPadding("Vred.", 6)));

            for(InvoiceItem item : invoice.items) {
                if (item.invoiceItemType == 1) {
                    printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                            AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

                } else if (item.invoiceItemType == 2) {
                    printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                            AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

                } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                    printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 15) + " " +
                            AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));

                } else {

                    // amount is printed as minutes:seconds
                    String min = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                    String remainder = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                    printerInstance.append(PrintLine(AlignLeftWithPadding(item.title, 10) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5) + " " +
                            AlignRightWithPadding(min + ":" + remainder, 5) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 5)));
                }
            }

            if(invoice.getAmountWithDiscount() > -1) {

                if(invoice.getAmountWithDiscount() == 0)
                    printerInstance.append(PrintLine(AlignLeftWithPadding("Popust:", 18) +  AlignRightWithPadding(String.valueOf(- invoice.value.setScale(2, RoundingMode.HALF_UP).doubleValue()), 10)));
                else {

                    double discount = - (invoice.value.doubleValue() - invoice.getAmountWithDiscount());

                    printerInstance.append(PrintLine(AlignLeftWithPadding("Popust:", 18) + AlignRightWithPadding(String.format(Locale.UK,"%.2f", discount), 10)));
                }

                printerInstance.append(PrintLine("Popust se obracuna kot promocija Primer Podjetja d.o.o."));
                printerInstance.append(PrintLine("----------------------------"));
            }

            // The printed value is always the undiscounted invoice.value, while the totals add the
            // discounted amount when one is set: value 20.00 with a discounted total of 15 prints
            // 20.00 and adds 15 to dailyValue.
            printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend),20) + AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(),8)));

            float invoiceValue = 0f;

            // Without a discount, the value is rounded half-up to two decimals before the float
            // conversion.
            if (invoice.getAmountWithDiscount() > -1)
                invoiceValue = (float) invoice.getAmountWithDiscount();
            else
                invoiceValue = invoice.value.setScale(2, RoundingMode.HALF_UP).floatValue();

            // Every invoice counts toward dailyValue, even when its payment type matches no case
            // below.
            this.dailyValue += invoiceValue;

            // Payment types 1 to 6 each feed one total; type N is later printed with entry N-1 of
            // invoice_payment_type_array.
            switch (invoice.getPaymentType())
            {
                case 1:
                    orderValue += invoiceValue;
                    break;
                case 2:
                    cashValue += invoiceValue;
                    break;
                case 3:
                    monetaValue += invoiceValue;
                    break;
                case 4:
                    cardValue += invoiceValue;
                    break;
                case 5:
                    couponValue += invoiceValue;
                    break;
                case 6:
                    appValue += invoiceValue;
                    break;
            }

        }

        printerInstance.setSpacingLines(0);
        // A rule, two blank lines and another rule separate the invoice list from the totals.
        printerInstance.append(PrintLine("----------------------------"));
        printerInstance.append(PrintLine(" "));

        printerInstance.append(PrintLine(" "));
        printerInstance.append(PrintLine("----------------------------"));

        //Statistika

        printerInstance.append(PrintLine(AlignLeftWithPadding(HelperMethods.getStringWithoutSpecialLatinLetters(context.getResources().getStringArray(R.array.invoice_payment_type_array)[0]),22) +
                AlignRightWithPadding(decimalFormat.format(orderValue),6)));
        // Each total row is 22+6 characters. Only entry 0 is passed through
        // getStringWithoutSpecialLatinLetters; the other labels print as stored. A total wider
        // than 6, such as 1234.56, widens its row.
        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[1],22) +
                AlignRightWithPadding(decimalFormat.format(cashValue),6)));
        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[2],22) +
                AlignRightWithPadding(decimalFormat.format(monetaValue),6)));
        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[3],22) +
                AlignRightWithPadding(decimalFormat.format(cardValue),6)));
        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[4],22) +
                AlignRightWithPadding(decimalFormat.format(couponValue),6)));
        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[5],22) +
                AlignRightWithPadding(decimalFormat.format(appValue),6)));


        printerInstance.append(PrintLine(" "));
        // The grand total covers every invoice in the list, matched payment type or not, under its
        // own label.
        printerInstance.append(PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend_all),22) + AlignRightWithPadding(decimalFormat.format(dailyValue),6)));
        printerInstance.append(PrintLine("----------------------------"));
        printerInstance.append(PrintLine(" "));
        printerInstance.append(PrintLine(" "));
        printerInstance.append(PrintLine(" "));

        pendingJobs.add(printerInstance);

        printJobs();
    }

    //------------------PrintLine----------------------------------------//
    private String PrintLine(String message)
    {
        // Each appended line ends with a carriage return and no line feed.
        message += "\r";
        return message;
    }

    //--------------------PrintBitmap------------------------------------//
    // Converts the RGBA pixels to 1 bit per pixel and sends the rows, merging consecutive identical rows
    private void PrintBitmap(Bitmap bitmap, PrintJob printerInstance)
    {
        // The buffer holds bytes per row times height; the /4 below assumes 4 bytes per pixel, as
        // in ARGB_8888, so mono gets one entry per pixel.
        final int bmpByteArraySize = bitmap.getRowBytes() * bitmap.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(bmpByteArraySize);
        bitmap.copyPixelsToBuffer(buf);

        byte[] bitmapBytes = buf.array();

        byte [] mono = new byte[bmpByteArraySize/4];

        for(int i=0; i<bmpByteArraySize; i++) {
            // A pixel becomes a dot (127) only when its first three bytes are all 50 or less; the
            // fourth byte is ignored. With the loop increment, i advances 4 per pass.
            if ( (bitmapBytes[i] & 0xff) <= 50 && (bitmapBytes[i+1] & 0xff) <= 50 && (bitmapBytes[i+2] & 0xff) <= 50 )
                mono[i/4] = 127;
            else
                mono[i/4] = 0;
            i = i + 3;
        }

        // Packs each 8 mono entries into one byte, first pixel in the top bit, so entries
        // 1,0,0,0,0,0,0,1 give 0x81. Rows below are cut as width/8 bytes, so pixel rows line up
        // with byte rows only when the width is a multiple of 8.
        byte [] byteArrayOf1bpp = new byte[mono.length/8];

        for(int i=0; i<mono.length; i++) {
            byteArrayOf1bpp[i / 8] = (byte) ((mono[i] != 0 ? 0x80 : 0x00) +
                    (mono[i + 1] != 0 ? 0x40 : 0x00) +
                    (mono[i + 2] != 0 ? 0x20 : 0x00) +
                    (mono[i + 3] != 0 ? 0x10 : 0x00) +
                    (mono[i + 4] != 0 ? 0x08 : 0x00) +
                    (mono[i + 5] != 0 ? 0x04 : 0x00) +
                    (mono[i + 6] != 0 ? 0x02 : 0x00) +
                    (mono[i + 7] != 0 ? 0x01 : 0x00));
            i = i + 7;
        }

        // A run of identical consecutive rows is sent once with twice the run length as the last
        // appendGfx argument, and i then skips the whole run. If rows 0 to 2 are equal and row 3
        // differs, repeat is 3, the call gets 6, and the next pass starts at row 3.
        for(int i = 0; i < bitmap.getHeight();) {
            byte[] rowBytes = new byte[bitmap.getWidth()/8];
            byte[] nextRowBytes = new byte[bitmap.getWidth()/8];
            int repeat = 1;
            System.arraycopy(byteArrayOf1bpp, i*(bitmap.getWidth()/8), rowBytes, 0, bitmap.getWidth()/8);
            int nextRow = i + 1;
            while (nextRow < bitmap.getHeight()) {
                System.arraycopy(byteArrayOf1bpp, nextRow*(bitmap.getWidth()/8), nextRowBytes, 0, bitmap.getWidth()/8);
                if(Arrays.equals(rowBytes,nextRowBytes))
                {
                    repeat++;
                }
                else {
                    break;
                }
                nextRow++;
            }

            printerInstance.appendGfx(rowBytes, 2, 1, 2 * repeat);
            i += repeat;

        }

    }

    //------------------Helper-------------------------------------------//
    private static String AlignCenterWithPadding(String message)
    {
        return AlignCenterWithPadding(message, LINE_CHAR_COUNT);
    }

    private static String AlignCenterWithPadding(String message, int requiredLength)
    {
        String paddedString = message;

        int numberOfSpaces = requiredLength - message.length();

        if(numberOfSpaces > 0)
        {
            int fillerEachSide = numberOfSpaces/2;
            for(int i = 0; i < LINE_CHAR_COUNT - message.length() - fillerEachSide; i++)
            {
                paddedString += " ";
                if(i < fillerEachSide)
                    paddedString = " " + paddedString;
            }
        }

        return paddedString.substring(0,requiredLength);
    }

    private static String AlignRightWithPadding(String message)
    {
        return AlignRightWithPadding(message, LINE_CHAR_COUNT);
    }

    /**
     * Pads with spaces on the left to requiredLength, and returns longer input whole. For
     * example, "12.50" at width 9 gives "    12.50", and "123456" at width 5 gives "123456".
     * A null message throws.
     */
    private static String AlignRightWithPadding(String message, int requiredLength)
    {
        String paddedString = message;

        int numberOfSpaces = requiredLength - message.length();

        if(numberOfSpaces > 0)
        {
            for(int i = 0; i < numberOfSpaces; i++)
            {
                paddedString = " " + paddedString;
            }
        }

        return paddedString;
    }

    private static String AlignLeftWithPadding(String message)
    {
        // The one-argument form pads or cuts to a whole 28-character line.
        return AlignLeftWithPadding(message, LINE_CHAR_COUNT);
    }

    /**
     * Pads on the right to requiredLength and cuts longer input to it, so "Naziv" at 10 gives
     * "Naziv     " and a 12-character title keeps its first 10; a null message throws.
     */
    private static String AlignLeftWithPadding(String message, int requiredLength)
    {
        String paddedString = message;

        int numberOfSpaces = requiredLength - message.length();

        if(numberOfSpaces > 0)
        {
            for(int i = 0; i < numberOfSpaces; i++)
            {
                paddedString += " ";
            }
        }

        return paddedString.substring(0,requiredLength);
    }

    private void printJobFromQueue() {
        if (pendingJobs.size() > 0) {
            try {
                PrintJob pj = pendingJobs.get(0);
                log.debug("HALE starting print");
                printer.print(pj);
                pendingJobs.remove(0);
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the head job and removes it only once print returns, then calls itself to send the
     * rest. A NotYetConnectedException ends the pass with the job still at the head, and it is
     * retried on the next call from a Print method or onFinished.
     */
    private void printJobs() {
        if (pendingJobs.size() > 0) {
            try {
                PrintJob pj = pendingJobs.get(0);
                log.debug("HALE starting print");
                printer.print(pj);
                pendingJobs.remove(0);
                printJobs();
            } catch (NotYetConnectedException e) {
                e.printStackTrace();
            }
        }
    }
    //------------------"Interface" implementations----------------------//
    @Override
    public void onFinished(HaleDevice hd, String printerJobId) {
        // Each finished job starts another pass, sending anything queued since then or left behind
        // by a connection failure.
        log.debug("HALE printer finished: " + printerJobId);
        printJobs();
    }

    public void TestPrint(Context context) {
        // The test job goes through the same id counter and queue as the receipts.
        PrintJob printerInstance = new PrintJob(String.valueOf(printerJobId++));

        printerInstance.setSpacingLines(0);
        printerInstance.append(PrintLine("Test"));

        pendingJobs.add(printerInstance);

        printJobs();
    }
}

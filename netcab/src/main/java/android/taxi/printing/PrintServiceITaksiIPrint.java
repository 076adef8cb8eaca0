/*
 * Lays out fiscal invoices, order forms and a daily summary as fixed-width text lines and streams
 * them to a receipt printer. Every byte goes out through the callback stored by Initialize, so
 * Initialize must run before any print method. PrintLine, PrintBitmap and SelectFontType build
 * byte commands, and the static Align helpers pad fields into columns that add up to 32 characters
 * per line. Each public print method sets the static ITaksiIPrintProtocol.printingInProgress flag
 * while it runs. The methods block the calling thread with Thread.sleep pauses between groups of
 * lines, so one receipt takes many seconds.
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
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.meterinterface.protocol.ITaksiIPrintProtocol;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds the output callback and the running totals of the last daily report, and all
 * printing runs on the calling thread.
 */
public class PrintServiceITaksiIPrint {
    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);

    /**
     * The only output path: every line, font command and bitmap is handed to sendCommand on this
     * callback. It stays null until Initialize is called.
     */
    private BaseProtocol.BaseProtocolInterface callback;

    /**
     * Default width used by the one-argument Align overloads. The receipt layouts below pass
     * explicit widths that sum to 32 instead.
     */
    private static int LINE_CHAR_COUNT = 24;
    private static int SMALL_LINE_CHAR_COUNT = 32;

    /**
     * Must be called before any print or test method, because each of them writes through
     * callback.
     */
    public void Initialize(BaseProtocol.BaseProtocolInterface cb) {
        callback = cb;
    }

    /**
     * Prints a full fiscal receipt from top to bottom: issuer block, optional customer block,
     * invoice number, item table, discount, tax table, total, payment type, operator, fiscal codes
     * and an optional QR image.
     */
    public void PrintInvoice(Context context, Invoice invoice, FiscalRegister fiscalRegister) {
        // The flag is set before the first byte is sent and cleared after the try block, so it is
        // also cleared when a sleep is interrupted.
        ITaksiIPrintProtocol.printingInProgress = true;

        try {
            // Selects the font and size first so every following line uses them. The sleeps pause
            // sending between command groups.
            SelectFontType('2');
            Thread.sleep(1000);
            SelectFontSize(0, 0);
            Thread.sleep(1000);

            PrintLine("\n");
            PrintLine("\n");

            PrintLine(fiscalRegister.LegalEntityTitle);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityAddress);
            PrintLine(fiscalRegister.LegalEntityPost);
            // For a non-taxable issuer both the prefix and the extra text are blanked, so the line
            // becomes a single space followed by the VAT number.
            String taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
            String taxEntity = "";
            if (fiscalRegister.LegalEntityTaxableEntity == false) {
                taxPrepend = "";
                taxEntity = "";
            }
            PrintLine(taxPrepend + " " + taxEntity + fiscalRegister.LegalEntityVATNumber);
            if (fiscalRegister.PhoneNumber != null && fiscalRegister.PhoneNumber.length() > 0)
                PrintLine(fiscalRegister.PhoneNumber);
            PrintLine(" ");

            Thread.sleep(1500);

            // The full customer block is printed only when title, address, post and VAT number are
            // all non-null and non-empty. If any one is missing, the partial branch below may
            // print instead.
            boolean printedCustomerData = false;
            if (invoice.customerAddress != null && "".compareTo(invoice.customerAddress) != 0 &&
                    invoice.customerTitle != null && "".compareTo(invoice.customerTitle) != 0 &&
                    invoice.customerPost != null && "".compareTo(invoice.customerPost) != 0 &&
                    invoice.customerVATNumber != null && "".compareTo(invoice.customerVATNumber) != 0)
            {
                printedCustomerData = true;
                PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));
                PrintLine(invoice.customerTitle);

                Thread.sleep(1000);

                PrintLine(invoice.customerAddress);
                PrintLine(invoice.customerPost);
                PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber);
                PrintLine(" ");
            }

            // The fallback runs only when the full block was skipped and the setting allows
            // partial data. It prints each field that is present, so a customer with only a title
            // gets the heading and the title line.
            if (!printedCustomerData && NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled()) {
                if (invoice.partialCustomerDataIsPresent()) {
                    PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));

                    if (invoice.customerTitle != null && !invoice.customerTitle.isEmpty())
                        PrintLine(invoice.customerTitle);

                    Thread.sleep(1000);

                    if (invoice.customerAddress != null && !invoice.customerAddress.isEmpty())
                        PrintLine(invoice.customerAddress);

                    if (invoice.customerPost != null && !invoice.customerPost.isEmpty())
                        PrintLine(invoice.customerPost);

                    if (invoice.customerVATNumber != null && !invoice.customerVATNumber.isEmpty())
                        PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber);

                    PrintLine(" ");
                }
            }

            SelectFontSize(0, 1);
            // A first print builds the number from the register's current premise and device IDs.
            // A duplicate uses the premise and register codes stored on the invoice, so a reprint
            // shows the original numbering even if the register settings have changed since.
            if (!invoice.isDuplicateRequest) {
                PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + invoice.invoiceNumber);
            } else {
                PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + invoice.businessPremiseCode + "-" + invoice.registerCode + "-" + invoice.invoiceNumber);
            }
            // The duplicate counter is shown only when it is positive, so a first print (0) has no
            // such line.
            if (invoice.duplicateConsecutiveNumber > 0) {
                PrintLine(context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + invoice.duplicateConsecutiveNumber);
            }
            Thread.sleep(1500);

            SelectFontSize(0, 0);

            // The issue time uses the pattern dd.MM.yyyy HH:mm after a fixed place prefix.
            PrintLine("Ljubljana, " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(invoice.issueDateTime.getTime()));
            PrintLine(" ");

            // Column header widths are 11+7+7+7 = 32, which matches the 32-dash separator and the
            // item rows below.
            PrintLine(AlignLeftWithPadding("", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("", 7) + AlignRightWithPadding("Vred.", 7));

            PrintLine("--------------------------------");

            // Each item's layout depends on invoiceItemType. Types 1, 2, 4 and 5 have their own
            // branches, and any other type falls through to the minutes-as-hours:minutes row.
            for (InvoiceItem item : invoice.items) {
                // Type 1 prints the amount as a whole number. The columns are 11+1+6+1+6+1+6 = 32.
                // Titles longer than 11 characters are cut by AlignLeftWithPadding, while numbers
                // longer than 6 characters widen the line because right alignment never truncates.
                if (item.invoiceItemType == 1) {
                    PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if (item.invoiceItemType == 2) {
                    // Type 2 keeps three decimals in the amount column. For example, 2.5 prints as
                    // 2.500.
                    PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                    // Types 4 and 5 drop the price column and give the title 18 characters instead
                    // (18+1+6+1+6 = 32).
                    PrintLine(AlignLeftWithPadding(item.title, 18) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else {
                    // The amount is treated as minutes. It is rounded to whole minutes, then
                    // divided by 60 with rounding mode 3 (BigDecimal.ROUND_FLOOR) at scale 0. For
                    // example, 125 gives hours 2 and minutes 125 mod 60 = 5, printed as 2:05.
                    String hours = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                    String minutes = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                    // The hours:minutes text can exceed the 6-character column for long durations,
                    // which shifts the value column to the right.
                    PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(hours + ":" + minutes, 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                }
            }

            PrintLine("--------------------------------");

            // getAmountWithDiscount returns a value above -1 only when a discount applies. A
            // result of 0 means the whole value is discounted, and any other value is the amount
            // still due.
            if (invoice.getAmountWithDiscount() > -1.0d) {
                if (invoice.getAmountWithDiscount() == 0.0) {
                    // Full discount: the discount printed is the negated invoice value. For
                    // example, a 15.00 invoice shows -15.0 as a double.
                    PrintLine(AlignLeftWithPadding("Popust:", 20) + AlignRightWithPadding(String.valueOf(-invoice.value.setScale(2, RoundingMode.HALF_UP).doubleValue()), 12));
                } else {
                    // Partial discount: the amount due minus the invoice value. For example, a
                    // value of 12.00 with 9.50 due gives -2.5.
                    double d_discount = (-(invoice.value.doubleValue() - invoice.getAmountWithDiscount()));
                    PrintLine(AlignLeftWithPadding("Popust:", 20) + AlignRightWithPadding(String.format(Locale.UK, "", d_discount), 12));
                }

                PrintLine("\n");
                PrintLine("Popust se obracuna kot promocija Primer d.o.o.");
                PrintLine("----------------------------");

            }

            // Header for the tax table, whose rows are 10+10+10 = 30 characters: rate, taxable
            // base, tax.
            PrintLine(AlignLeftWithPadding("", 10) + AlignRightWithPadding("Osnova", 10) + AlignRightWithPadding("", 10));

            for (InvoiceTaxItem item : invoice.taxItems) {
                // One row per tax rate in invoice.taxItems. The amounts are rounded half-up to two
                // decimals, and the rate label is cut at 10 characters.
                PrintLine(AlignLeftWithPadding(item.taxRate, 10) + AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10) + AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10));
            }

            // Non-taxable issuers get an explanatory line, cut to the 32-character width.
            if (!fiscalRegister.LegalEntityTaxableEntity) {
                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text), 32));
            }

            PrintLine(" ");

            Thread.sleep(1500);

            SelectFontSize(0, 1);
            // The total defaults to the rounded invoice value and is replaced by the discounted
            // amount whenever a discount applies.
            String invoiceValue = invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();
            if (invoice.getAmountWithDiscount() > -1.0d) {
                invoiceValue = String.format(Locale.UK, "", invoice.getAmountWithDiscount());
            }
            PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoiceValue, 12));

            Thread.sleep(1500);
            SelectFontSize(0, 0);

            PrintLine(" ");

            // Payment type is printed only for document types 1 and 3. Payment types 2, 3, 4 and 6
            // map to text, and any other type leaves the label followed by an empty field.
            if (invoice.documentType == 1 || invoice.documentType == 3) {
                String paymentType = "";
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
                }
                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_payment_type_prepend), 18) + AlignRightWithPadding(paymentType, 10));
                PrintLine(" ");
            }

            PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fiscalRegister.OperatorTitle);

            PrintLine(" ");

            // The EOR line appears only when a non-empty value is present, but the ZOI line is
            // always printed, showing "null" text when the value is missing.
            if (invoice.eor != null && !invoice.eor.equals("")) {
                PrintLine(context.getResources().getString(R.string.printing_invoice_eor_prepend) + " " + invoice.eor);
            }

            PrintLine(context.getResources().getString(R.string.printing_invoice_zoi_prepend) + " " + invoice.zoi);

            PrintLine(" ");

            // The QR image is sent only when the invoice carries one, after a 2-second pause.
            if (invoice.qrCode != null) {
                Thread.sleep(2000);
                PrintBitmap(invoice.qrCode);
                PrintLine(" ");
            }

            PrintLine(" ");
            PrintLine(" ");

            PrintLine("\n");
            PrintLine("\n");
            PrintLine("\n");
            PrintLine("--------------------------------");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }

    /**
     * Prints an order form. The issuer, customer, item, discount, tax and total sections follow
     * the same layout as PrintInvoice. The number line uses the order-form prefix with only the
     * invoice number. There is no payment type, fiscal code or QR section, and an optional remark
     * is printed after the operator line.
     */
    public void PrintOrderForm(Context context, Invoice invoice, FiscalRegister fiscalRegister) {
        ITaksiIPrintProtocol.printingInProgress = true;

        try {
            SelectFontType('2');
            Thread.sleep(1500);
            SelectFontSize(0, 0);
            Thread.sleep(1000);

            PrintLine("\n");
            PrintLine("\n");

            PrintLine(fiscalRegister.LegalEntityTitle);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityAddress);
            PrintLine(fiscalRegister.LegalEntityPost);
            String taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
            String taxEntity = "";
            if (fiscalRegister.LegalEntityTaxableEntity == false) {
                taxPrepend = "";
                taxEntity = "";
            }
            PrintLine(taxPrepend + " " + taxEntity + fiscalRegister.LegalEntityVATNumber);
            if(fiscalRegister.PhoneNumber != null && fiscalRegister.PhoneNumber.length() > 0)
                PrintLine(fiscalRegister.PhoneNumber);
            PrintLine(" ");

            Thread.sleep(1500);

            if(NetCabSettings.getCompanyId() == 470) {
                PrintLine("");
                PrintLine("Example Cab");
                PrintLine("");
                PrintLine("1000 Ljubljana");
                PrintLine("");
                PrintLine("\n");
            }

            boolean printedCustomerData = false;
            if (invoice.customerAddress != null && "".compareTo(invoice.customerAddress) != 0 &&
                    invoice.customerTitle != null && "".compareTo(invoice.customerTitle) != 0 &&
                    invoice.customerPost != null && "".compareTo(invoice.customerPost) != 0 &&
                    invoice.customerVATNumber != null && "".compareTo(invoice.customerVATNumber) != 0)
            {
                printedCustomerData = true;
                PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));
                PrintLine(invoice.customerTitle);

                Thread.sleep(1000);

                PrintLine(invoice.customerAddress);
                PrintLine(invoice.customerPost);
                PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber);
                PrintLine(" ");
            }

            if (!printedCustomerData && NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled()) {
                if (invoice.partialCustomerDataIsPresent()) {
                    PrintLine(context.getResources().getString(R.string.printing_invoice_issued_to));

                    if (invoice.customerTitle != null && !invoice.customerTitle.isEmpty())
                        PrintLine(invoice.customerTitle);

                    Thread.sleep(1000);

                    if (invoice.customerAddress != null && !invoice.customerAddress.isEmpty())
                        PrintLine(invoice.customerAddress);

                    if (invoice.customerPost != null && !invoice.customerPost.isEmpty())
                        PrintLine(invoice.customerPost);

                    if (invoice.customerVATNumber != null && !invoice.customerVATNumber.isEmpty())
                        PrintLine(context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + invoice.customerVATNumber);

                    PrintLine(" ");
                }
            }

            SelectFontSize(0, 1);
            // Unlike PrintInvoice, no premise or device ID is prefixed, so the number printed is
            // just invoice.invoiceNumber.
            PrintLine(context.getResources().getString(R.string.printing_order_form_number_prepend) + " " + invoice.invoiceNumber);
            if(invoice.duplicateConsecutiveNumber > 0) {
                PrintLine(context.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + invoice.duplicateConsecutiveNumber);
            }
            Thread.sleep(1500);

            SelectFontSize(0, 0);
            PrintLine("Ljubljana, " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(invoice.issueDateTime.getTime()));
            PrintLine(" ");

            PrintLine(AlignLeftWithPadding("", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("", 7) + AlignRightWithPadding("Vred.", 7));

            PrintLine("--------------------------------");

            for (InvoiceItem item : invoice.items) {
                if (item.invoiceItemType == 1) {
                    PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if (item.invoiceItemType == 2) {
                    PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                    PrintLine(AlignLeftWithPadding(item.title, 18) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                } else {
                    String hours = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                    String minutes = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                    PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(hours + ":" + minutes, 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                }
            }

            PrintLine("--------------------------------");

            if (invoice.getAmountWithDiscount() > -1.0d) {
                if (invoice.getAmountWithDiscount() == 0.0) {
                    PrintLine(AlignLeftWithPadding("Popust:", 20) + AlignRightWithPadding(String.valueOf(-invoice.value.setScale(2, RoundingMode.HALF_UP).doubleValue()), 12));
                } else {
                    double d_discount = (-(invoice.value.doubleValue() - invoice.getAmountWithDiscount()));
                    PrintLine(AlignLeftWithPadding("Popust:", 20) + AlignRightWithPadding(String.format(Locale.UK, "", d_discount), 12));
                }

                PrintLine("\n");
                PrintLine("Popust se obracuna kot promocija Primer d.o.o.");
                PrintLine("----------------------------");
            }

            PrintLine(AlignLeftWithPadding("", 10) + AlignRightWithPadding("Osnova", 10) + AlignRightWithPadding("", 10));

            for (InvoiceTaxItem item : invoice.taxItems) {
                PrintLine(AlignLeftWithPadding(item.taxRate, 10) + AlignRightWithPadding(item.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10) + AlignRightWithPadding(item.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10));
            }

            if(!fiscalRegister.LegalEntityTaxableEntity) {
                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_non_taxable_entity_text), 32));
            }

            PrintLine(" ");

            Thread.sleep(1500);

            SelectFontSize(0, 1);
            String invoiceValue = invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString();
            if (invoice.getAmountWithDiscount() > -1.0d) {
                invoiceValue = String.format(Locale.UK, "", invoice.getAmountWithDiscount());
            }
            PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoiceValue, 12));

            Thread.sleep(1500);
            SelectFontSize(0, 0);

            PrintLine(" ");

            PrintLine(context.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fiscalRegister.OperatorTitle);
            PrintLine(" ");
            // The remark is printed only when it is non-null. An empty string still produces an
            // empty line.
            if(invoice.orderFormRemark != null) {
                PrintLine(invoice.orderFormRemark);
            }
            PrintLine(" ");
            PrintLine(" ");

            PrintLine("\n");
            PrintLine("\n");
            PrintLine("\n");
            PrintLine("--------------------------------");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }

    /**
     * Running totals for PrintDailyStatistics, kept as instance fields. They are zeroed at the
     * start of each run and afterwards hold the totals of the last report printed by this
     * instance.
     */
    float dailyValue = 0, orderValue = 0, cashValue = 0, monetaValue = 0, cardValue = 0, couponValue = 0, appValue = 0;
    /**
     * Prints every invoice in the list as a compact block and then a summary of totals per payment
     * type. consecutiveNumber is appended to the report title.
     */
    public void PrintDailyStatistics(Context context, ArrayList<Invoice> invoices, FiscalRegister fiscalRegister, int consecutiveNumber) {
        ITaksiIPrintProtocol.printingInProgress = true;

        try {
            SelectFontType('2');
            Thread.sleep(1500);
            SelectFontSize(0, 0);
            // The reset is required because the totals are fields, not locals. Without it, a
            // second report from the same instance would add onto the first report's sums.
            dailyValue = orderValue = cashValue = monetaValue = cardValue = couponValue = appValue = 0;
            Thread.sleep(1000);

            PrintLine("\n");

            Thread.sleep(1000);

            // Formats the float totals with two fixed decimals. For example, 12.5 becomes 12.50
            // and 0 becomes 0.00.
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String taxPrepend = context.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
            String taxEntity = "";
            PrintLine(fiscalRegister.LegalEntityTitle);
            Thread.sleep(1000);
            PrintLine(fiscalRegister.LegalEntityAddress);
            PrintLine(fiscalRegister.LegalEntityPost);

            if (fiscalRegister.LegalEntityTaxableEntity == false) {
                taxPrepend = taxPrepend.replaceAll("", "");
            } else {
                taxEntity = "";
            }
            PrintLine(taxPrepend + " " + taxEntity + fiscalRegister.LegalEntityVATNumber);
            if(fiscalRegister.PhoneNumber != null && fiscalRegister.PhoneNumber.length() > 0)
                PrintLine(fiscalRegister.PhoneNumber);
            PrintLine(" ");

            PrintLine(context.getResources().getString(R.string.printing_daily_statistics_title) + " " + consecutiveNumber);
            Thread.sleep(1000);

            // Each invoice gets a separator, number, date, item rows, an optional discount and its
            // value, and its amount is added to the totals.
            for (Invoice invoice : invoices) {
                PrintLine("--------------------------------");
                // Document types 1, 2 and 3 each get their own number prefix. Other types print no
                // number line but are still listed and counted.
                if (invoice.documentType == 1) {
                    PrintLine(context.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + invoice.invoiceNumber);
                } else if (invoice.documentType == 2) {
                    PrintLine(context.getResources().getString(R.string.printing_order_form_number_prepend) + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + invoice.invoiceNumber);
                } else if (invoice.documentType == 3){
                    PrintLine("Moneta:" + fiscalRegister.BusinessPremiseID + "-" + fiscalRegister.ElectronicDeviceID + "-" + invoice.invoiceNumber);
                }
                PrintLine("Ljubljana, " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(invoice.issueDateTime.getTime()));
                PrintLine(AlignLeftWithPadding("", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("", 7) + AlignRightWithPadding("Vred.", 7));
                for (InvoiceItem item : invoice.items) {
                    if (item.invoiceItemType == 1) {
                        PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    } else if (item.invoiceItemType == 2) {
                        PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    } else if (item.invoiceItemType == 4 || item.invoiceItemType == 5) {
                        PrintLine(AlignLeftWithPadding(item.title, 18) + " " + AlignRightWithPadding(item.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    } else {
                        String hours = item.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                        String minutes = String.format(Locale.UK, "%02d", item.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                        PrintLine(AlignLeftWithPadding(item.title, 11) + " " + AlignRightWithPadding(item.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(hours + ":" + minutes, 6) + " " + AlignRightWithPadding(item.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6));
                    }
                }

                // The discount is built by string concatenation. A full discount shows the
                // unrounded invoice value, and a partial one shows the double difference. For
                // example, 10.50 with 8.00 due prints -2.5.
                if (invoice.getAmountWithDiscount() > -1.0) {
                    PrintLine(AlignLeftWithPadding("Popust", 20) + AlignRightWithPadding("-" + ((invoice.getAmountWithDiscount() == 0) ? invoice.value : invoice.value.doubleValue() - invoice.getAmountWithDiscount()), 12));
                }

                // This line always shows the undiscounted rounded value, while the amount added to
                // the totals below uses the discounted amount when there is one.
                PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(invoice.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12));
                Thread.sleep(1500);

                // Uses the amount due when a discount applies, including 0 for a fully discounted
                // invoice. Otherwise it uses the value rounded to two decimals, converted to
                // float.
                float invoiceValue = (float) ((invoice.getAmountWithDiscount() > -1.0) ? invoice.getAmountWithDiscount() : invoice.value.setScale(2, RoundingMode.HALF_UP).floatValue());

                dailyValue += invoiceValue;
                // Each invoice's amount is added to the bucket for payment types 1 to 6. Other
                // payment types appear only in dailyValue, so the bucket lines can sum to less
                // than the grand total.
                switch (invoice.getPaymentType()) {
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

            PrintLine("--------------------------------");
            PrintLine(" ");

            PrintLine(" ");

            PrintLine("--------------------------------");

            // Array entries 0 to 5 are paired with payment types 1 to 6 in the same order as the
            // switch above. Only the first label is passed through
            // getStringWithoutSpecialLatinLetters. Each row is 22+10 = 32 characters.
            PrintLine(AlignLeftWithPadding(HelperMethods.getStringWithoutSpecialLatinLetters(context.getResources().getStringArray(R.array.invoice_payment_type_array)[0]), 22) + AlignRightWithPadding(decimalFormat.format(orderValue), 10));
            PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[1], 22) + AlignRightWithPadding(decimalFormat.format(cashValue), 10));
            PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[2], 22) + AlignRightWithPadding(decimalFormat.format(monetaValue), 10));
            PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[3], 22) + AlignRightWithPadding(decimalFormat.format(cardValue), 10));
            PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[4], 22) + AlignRightWithPadding(decimalFormat.format(couponValue), 10));
            PrintLine(AlignLeftWithPadding(context.getResources().getStringArray(R.array.invoice_payment_type_array)[5], 22) + AlignRightWithPadding(decimalFormat.format(appValue), 10));
            PrintLine(" ");
            // The grand total includes every invoice, whatever its payment type.
            PrintLine(AlignLeftWithPadding(context.getResources().getString(R.string.printing_invoice_value_prepend_all), 22) + AlignRightWithPadding(decimalFormat.format(dailyValue), 10));
            PrintLine("--------------------------------");

            PrintLine(" ");
            PrintLine(" ");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }

    /**
     * Sends one text line as a single command: the string's bytes followed by a line-feed byte.
     */
    private void PrintLine(String line) {
        byte[] newLine = {0x0A};

        try {
            // Non-ASCII characters take more than one UTF-8 byte, while the column widths
            // elsewhere count characters, not bytes.
            byte[] strBytes = line.getBytes("UTF-8"); // Pass in UTF-8 byte encoding.

            byte[] combinedByteCommand = new byte[strBytes.length + newLine.length];

            System.arraycopy(strBytes, 0, combinedByteCommand, 0, strBytes.length);
            System.arraycopy(newLine, 0, combinedByteCommand, strBytes.length, newLine.length);

            // Text and line feed travel in one sendCommand call, so the line ending cannot be
            // separated from its text.
            callback.sendCommand(combinedByteCommand);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a bitmap into a 1-bit image and sends it as one command: one header of eight bytes
     * followed by the packed pixel rows.
     */
    private void PrintBitmap(Bitmap bmp) {
        int bmpPadWidth = bmp.getWidth() % 8;
        int bmpWidth = bmp.getWidth() / 8;
        int bmpPadHeight = bmp.getHeight() % 8;
        int bmpHeight = bmp.getHeight() / 8;

        // The buffer size comes from getRowBytes times height, so row padding, if the bitmap has
        // any, ends up in the buffer as well.
        int bytes = bmp.getRowBytes() * bmp.getHeight();
        ByteBuffer bf = ByteBuffer.allocate(bytes);

        bmp.copyPixelsToBuffer(bf);

        byte[] pixelBytes = bf.array();

        // The code assumes four bytes per pixel, which gives one entry per pixel. For example, a
        // 128×128 bitmap with 512 row bytes yields 65536 bytes and 16384 pixels.
        byte[] darkPixels = new byte[bytes / 4];

        // Dark pixels are marked, everything else is left blank
        int byteCount = bytes;
        // Steps four bytes at a time and reads only the first three bytes of each pixel, ignoring
        // the fourth.
        for(int i=0; i<byteCount; i+=4) {
            int bC = pixelBytes[i] & 0x000000FF;
            int gC = pixelBytes[i + 1] & 0x000000FF;
            int rC = pixelBytes[i + 2] & 0x000000FF;

            // A pixel counts as dark only when all three of those channels are 50 or below.
            // Anything lighter prints as white.
            if(bC <= 50 && gC <= 50 && rC <= 50) {
                byte pixelByte = (byte) (0x7F & 0xFF);
                darkPixels[i/4] = pixelByte;
            } else  {
                byte pixelByte = (byte) (0x00 & 0xFF);
                darkPixels[i/4] = pixelByte;
            }
        }

        // Eight pixels share a byte, so 16384 pixels pack into 2048 bytes, which is 16 bytes per
        // 128-pixel row. Integer division drops any remainder.
        byte[] packedPixels = new byte[darkPixels.length/8];

        byteCount = darkPixels.length;

        // Packs eight pixels into one byte, leftmost pixel in the highest bit
        for(int i=0; i<byteCount; i+=8) {
            // Each dark pixel sets its bit, from 0x80 for the first pixel of the group down to
            // 0x01 for the eighth. For example, dark, white, white, white, white, white, white,
            // dark gives 0x81.
            int eightBits = 0;

            eightBits += (darkPixels[i] == 0 ? 0 : 0x80);
            eightBits += (darkPixels[i + 1] == 0 ? 0 : 0x40);
            eightBits += (darkPixels[i + 2] == 0 ? 0 : 0x20);
            eightBits += (darkPixels[i + 3] == 0 ? 0 : 0x10);
            eightBits += (darkPixels[i + 4] == 0 ? 0 : 0x08);
            eightBits += (darkPixels[i + 5] == 0 ? 0 : 0x04);
            eightBits += (darkPixels[i + 6] == 0 ? 0 : 0x02);
            eightBits += (darkPixels[i + 7] == 0 ? 0 : 0x01);

            // Values of 0x80 and above become negative Java bytes, but the bit pattern sent is
            // unchanged.
            byte pixelByte = (byte) (eightBits & 0xFF);

            packedPixels[i/8] = pixelByte;
        }

        byte[] printCommand = new byte[] { };

        // Bytes 0 to 7 of imgCommand are copied from printCommand, and the packed pixels start at
        // offset 8.
        byte[] imgCommand = new byte[8 + packedPixels.length];
        System.arraycopy(printCommand, 0, imgCommand, 0, 8);
        System.arraycopy(packedPixels, 0, imgCommand, 8, packedPixels.length);

        callback.sendCommand(imgCommand);
    }

    /**
     * Only the characters '0' to '3' select a command, and any other character sends nothing. All
     * three print methods and TestPrint use '2'.
     */
    private void SelectFontType(char type) {
        byte[] printCommand = null;

        switch (type) {
            case '0':
                printCommand = new byte[] { };
                break;
            case '1':
                printCommand = new byte[] { };
                break;
            case '2':
                printCommand = new byte[] { };
                break;
            case '3':
                printCommand = new byte[] { };
                break;
        }

        // Skips sending when the character matched no case.
        if (printCommand != null)
            callback.sendCommand(printCommand);
    }

    private void SelectFontSize(int height, int width) {
        byte[] printCommand = new byte[] { };
        callback.sendCommand(printCommand);
    }

    /**
     * Centers text within LINE_CHAR_COUNT (24) characters.
     */
    private static String AlignCenterWithPadding(final String s) {
        return AlignCenterWithPadding(s, LINE_CHAR_COUNT);
    }

    /**
     * With maxLength 24, the text "AB" gets 11 spaces on each side and comes out as 24 characters.
     * Text longer than maxLength is cut to maxLength.
     */
    private static String AlignCenterWithPadding(final String s, final int maxLength) {
        String txt = s;
        int padLength = maxLength - txt.length();

        if (padLength > 0) {
            int padLeftSide = padLength / 2;
            // The right-side count is taken from LINE_CHAR_COUNT, not from maxLength.
            int padRightside = LINE_CHAR_COUNT - txt.length() - padLeftSide;
            for (int i = 0; i < padRightside; ++i) {
                txt = txt + " ";
                if (i < padLeftSide)
                    txt = " " + txt;
            }
        }
        // The result always has exactly maxLength characters.
        return txt.substring(0, maxLength);
    }

    private static String AlignRightWithPadding(final String s) {
        return AlignRightWithPadding(s, LINE_CHAR_COUNT);
    }

    /**
     * Pads on the left up to maxLength but never shortens. For example, "9.50" at width 6 becomes
     * two spaces plus "9.50", while "1234.56" stays 7 characters and pushes the line wider.
     */
    private static String AlignRightWithPadding(final String s, final int maxLength) {
        String txt = s;
        int padLength = maxLength - txt.length();

        if (padLength > 0) {
            for (int i = 0; i < padLength; ++i) {
                txt = " " + txt;
            }
        }
        return txt;
    }

    private static String AlignLeftWithPadding(final String s) {
        return AlignLeftWithPadding(s, LINE_CHAR_COUNT);
    }

    /**
     * Pads on the right up to maxLength and then cuts to exactly maxLength. For example, "Fare" at
     * width 11 gets 7 trailing spaces, and a 14-character title keeps its first 11.
     */
    private static String AlignLeftWithPadding(final String s, final int maxLength) {
        String txt = s;
        int padLength = maxLength - txt.length();

        if (padLength > 0) {
            for (int i = 0; i < padLength; ++i) {
                txt = txt + " ";
            }
        }
        return txt.substring(0, maxLength);
    }

    /**
     * Sends the font commands and a single "Test" line through the same path as the receipts. It
     * is a quick check that Initialize was called and the callback delivers bytes.
     */
    public void TestPrint(Context context) {
        ITaksiIPrintProtocol.printingInProgress = true;

        try {
            SelectFontType('2');
            Thread.sleep(1500);
            SelectFontSize(0, 0);
            PrintLine("Test");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ITaksiIPrintProtocol.printingInProgress = false;
    }

    public void PrintShiftReport(Context context, ShiftRecord shiftRecord, FiscalRegister fiscalRegister) {

    }
}

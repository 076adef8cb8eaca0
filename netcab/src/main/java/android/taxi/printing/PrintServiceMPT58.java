/*
 * Formats fiscal invoices, order forms and daily statistics as text rows of at most 32 characters
 * and streams them to a Bluetooth receipt printer through one static PRTAndroidPrint instance.
 * Initialize must run first: its background thread connects and sets hasConnected, and each method
 * that prints checks that flag and sends nothing while it is false. A printing method resets the
 * printer, selects normal text, then sends each row as ISO-8859-2 bytes followed by a line feed,
 * building columns with the left, right and centre padding helpers. A failed connection clears the
 * shared NetCabService.printService and flags TaxiMeterInterface so the printer gets reconnected.
 */
package android.taxi.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.R;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.fiscal.Invoice;
import android.taxi.fiscal.InvoiceItem;
import android.taxi.fiscal.InvoiceTaxItem;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.service.NetCabService;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;

import defaultPackage.PRTAndroidPrint;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintServiceMPT58 {

    /**
     * Uses the PrintService tag, so connection messages from this class appear under the same
     * logger as the rest of the printing code.
     */
    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);
    /**
     * Width of one printed line in characters; most row layouts below split it into fixed columns
     * whose widths add up to 32, such as 11+1+6+1+6+1+6 for an item row.
     */
    private static int LINE_CHAR_COUNT = 32;
    /**
     * Written by the connection thread started in Initialize and read by the print methods on
     * other threads; volatile makes the new value visible to those readers without locking.
     */
    volatile boolean hasConnected = false;

    /**
     * Returns at once; the connection runs on a new thread, so hasConnected stays false until
     * PRTConnectDevices succeeds, and a print call made before then prints nothing.
     */
    public void Initialize(final BluetoothDevice d){

        (new Thread(){
            @Override
            public void run() {
                // Both flags are cleared before the attempt, so while a new connection is being
                // made no caller sees the success of an earlier one.
                NetCabService.printService.isPrinterConnected = false;
                hasConnected = false;
                try{
                    // The library is initialised and bluetoothAddress assigned before
                    // PRTConnectDevices, whose boolean result becomes hasConnected.
                    printer.PRTInitLib();
                    printer.bluetoothAddress = d.getAddress();
                    hasConnected = printer.PRTConnectDevices();
                } catch (Exception e){
                    e.printStackTrace();
                }

                if(hasConnected){
                    log.info("Successfully connected");
                    // printService is checked for null here because the failure branch of an
                    // attempt sets that shared field to null.
                    if(NetCabService.printService!=null) {
                        NetCabService.printService.isPrinterConnected = true;
                    }
                }else{
                    log.info("Connection failed");

                    // On failure the shared print service is dropped and reconnectMPT58 is raised
                    // before bluetoothConnectionHasShutDown is called, so the reconnect flag is
                    // already set when that call runs.
                    NetCabService.printService = null;
                    TaxiMeterInterface.reconnectMPT58 = true;

                    //flag the connection as shut down so the MPT58 printer gets reconnected
                    TaxiMeterInterface.bluetoothConnectionHasShutDown();
                }

            }
        }).start();

    }

    /**
     * Static, so every PrintServiceMPT58 instance drives the same library object and the same
     * Bluetooth connection.
     */
    public static PRTAndroidPrint printer = new PRTAndroidPrint();



    /**
     * Prints a fiscal invoice top to bottom: issuer, optional customer, invoice number, date, item
     * table, optional discount, tax table, total, payment type, operator, EOR, ZOI and a 2D code
     * from inv.qrCodeString. Nothing is sent unless hasConnected is true.
     */
    public void PrintInvoice(Context ctx, Invoice inv, FiscalRegister fr){
        try {

            if(hasConnected) {
                // Starts from a reset printer so formatting left by an earlier document does not
                // carry over into this one.
                printer.PRTReset();

                //normal text
                printer.PRTFormatString(false, false, false, false, false);

                    // code page selection (ESC t n)
                    byte[] charset = {0x1B, 0x74, 0x24};
                    // The three raw bytes are sent unencoded; every later string is turned into
                    // ISO-8859-2 bytes, so the selected table decides how those bytes print. Among
                    // the methods here only PrintInvoice sends this selection.
                    printer.PRTSendBuffer(charset, charset.length);

                    // Two bare newlines give blank space above the issuer block.
                    printer.PRTSendString("\n");
                    printer.PRTSendString("\n");
                    // Each issuer field is encoded and sent, then fed one line; a null
                    // LegalEntityTitle, LegalEntityAddress or LegalEntityPost throws
                    // NullPointerException, which the catch for UnsupportedEncodingException does
                    // not handle.
                    byte[] legalEntityTitle = fr.LegalEntityTitle.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(legalEntityTitle, legalEntityTitle.length);
                    printer.PRTFeedLines(1);
                    byte[] legalEntityAddress = fr.LegalEntityAddress.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(legalEntityAddress, legalEntityAddress.length);
                    printer.PRTFeedLines(1);
                    byte[] legalEntityPost = fr.LegalEntityPost.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(legalEntityPost, legalEntityPost.length);
                    printer.PRTFeedLines(1);
                    // A taxable issuer prints the resource prefix, a space, "SI" and the VAT
                    // number; a non-taxable one prints "DS: " followed directly by the number,
                    // e.g. number 12345678 gives "DS: 12345678".
                    String TaxNumberPrefix = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
                    String TaxNumberSI = "";
                    if(fr.LegalEntityTaxableEntity){
                        TaxNumberSI = "SI";
                    }else{
                        TaxNumberPrefix = "DS:";
                        TaxNumberSI = "";
                    }

                    byte[] LegalEntityVATNumber = (TaxNumberPrefix + " " + TaxNumberSI + fr.LegalEntityVATNumber).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(LegalEntityVATNumber, LegalEntityVATNumber.length);
                printer.PRTFeedLines(1);
                printer.PRTSendString("\n");

                // The full customer block needs all four fields non-null and non-empty;
                // "".compareTo(s) != 0 is true exactly when s is non-empty.
                if(inv.customerAddress!=null && "".compareTo(inv.customerAddress)!=0 &&
                        inv.customerTitle!=null && "".compareTo(inv.customerTitle)!=0 &&
                        inv.customerPost!=null && "".compareTo(inv.customerPost)!=0 &&
                        inv.customerVATNumber!=null && "".compareTo(inv.customerVATNumber)!=0) {

                    byte[] customerTitle = ctx.getResources().getString(R.string.printing_invoice_issued_to).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = inv.customerTitle.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = inv.customerAddress.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = inv.customerPost.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = (ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    printer.PRTSendString("\n");
                }else{
                    // With some customer fields missing, a reduced block prints only when the
                    // setting is on and partialCustomerDataIsPresent reports data; each field is
                    // then printed only if it is non-empty.
                    if(NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled()) {
                        if (inv.partialCustomerDataIsPresent()) {

                            byte[] customerTitle = ctx.getResources().getString(R.string.printing_invoice_issued_to).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(customerTitle, customerTitle.length);
                            printer.PRTFeedLines(1);

                            if (inv.customerTitle != null && !inv.customerTitle.isEmpty()) {
                                customerTitle = inv.customerTitle.getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            if(inv.customerAddress != null && !inv.customerAddress.isEmpty()) {
                                customerTitle = inv.customerAddress.getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            if(inv.customerPost != null && !inv.customerPost.isEmpty()) {
                                customerTitle = inv.customerPost.getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            if(inv.customerVATNumber != null && !inv.customerVATNumber.isEmpty()) {
                                customerTitle = (ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber).getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            printer.PRTSendString("\n");
                        }
                    }
                }

                // A first print builds the number from the register's premise and device IDs; a
                // duplicate uses the codes stored on the invoice, so a reprint shows the codes it
                // was issued under. With premise A, device B and number 15 the line ends "A-B-15".
                if(!inv.isDuplicateRequest) {
                    String fullInvoiceNumber = fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + inv.invoiceNumber;
                    byte[] invoiceNumberBytes = (ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fullInvoiceNumber).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(invoiceNumberBytes, invoiceNumberBytes.length);
                    printer.PRTFeedLines(1);
                }else{
                    String fullInvoiceNumber = inv.businessPremiseCode + "-" + inv.registerCode + "-" + inv.invoiceNumber;
                    byte[] invoiceNumberBytes = (ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fullInvoiceNumber).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(invoiceNumberBytes, invoiceNumberBytes.length);
                    printer.PRTFeedLines(1);
                }

                // The duplicate line appears only for positive counts; zero or negative values
                // print nothing.
                if(inv.duplicateConsecutiveNumber>0){
                    byte[] orderFormNumber = (ctx.getResources().getString(R.string.printing_invoice_duplicate_number_prepend)
                            + " "
                            + inv.duplicateConsecutiveNumber)
                            .getBytes("ISO-8859-2");

                    printer.PRTSendBuffer(orderFormNumber, orderFormNumber.length);
                    printer.PRTFeedLines(1);
                }

                // Locale.UK fixes the digits used; HH gives hours 00-23, so the line reads
                // day.month.year then a 24-hour time.
                Format dateFormatFiscal = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);

                byte[] placeBytes = "Ljubljana, ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(placeBytes, placeBytes.length);

                // The fixed place name and the formatted issue time go out as two buffers on the
                // same printed line, since the feed comes only after both.
                byte[] issueDateBytes = dateFormatFiscal.format(inv.issueDateTime.getTime()).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(issueDateBytes, issueDateBytes.length);

                printer.PRTFeedLines(1);
                printer.PRTSendString("\n");


                String title = ctx.getResources().getString(R.string.printing_invoice_title);
                String price = ctx.getResources().getString(R.string.printing_invoice_price);
                String amount = ctx.getResources().getString(R.string.printing_invoice_ammount);
                String value = ctx.getResources().getString(R.string.printing_invoice_value);

                // Header columns are 14 + 6 + 4 + 8 = 32 characters; the last width is computed as
                // LINE_CHAR_COUNT-20-4.
                byte[] itemTitleBytes = AlignLeftWithPadding(title, 14).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(itemTitleBytes, itemTitleBytes.length);


                byte[] priceBytes = AlignLeftWithPadding(price, 6).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(priceBytes, priceBytes.length);

                byte[] amountBytes = AlignCenterWithPadding(amount, 4).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(amountBytes, amountBytes.length);

                byte[] valueBytes = AlignRightWithPadding(value, LINE_CHAR_COUNT-20-4).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(valueBytes, valueBytes.length);

                printer.PRTFeedLines(1);

                byte[] lineDelimiterBytes =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                printer.PRTFeedLines(1);

                // Each item gets one row whose layout depends on invoiceItemType: 1 whole-number
                // amount, 2 three-decimal amount, 4 or 5 no price column, any other type a time
                // shown as minutes:seconds.
                for(InvoiceItem ii : inv.items){

                    if(ii.invoiceItemType == 1) {

                        // Title is cut or padded to 11, then price, amount and value each
                        // right-aligned in 6. Price 12.5, amount 2 and value 25 give " 12.50
                        // 2  25.00" after the title. A value longer than 6 characters is not cut
                        // and pushes the row past 32.
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11)+" "+AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)+" "+AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6)+" "+AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);

                    }

                    else if(ii.invoiceItemType == 2){
                        // Amount keeps three decimals, e.g. 1.25 becomes "1.250".
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11)+" "+AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)+" "+AlignRightWithPadding(ii.amount.divide(new BigDecimal("1")).setScale(3, BigDecimal.ROUND_HALF_UP).toPlainString(), 6)+" "+AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);
                    }
                    else if(ii.invoiceItemType == 4 || ii.invoiceItemType == 5){
                        // Types 4 and 5 drop the price column and give the title 18 characters,
                        // keeping the row at 18+1+6+1+6 = 32.
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 18)+" "+AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6)+" "+AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);

                    }
                    else{
                        //time is represented in seconds
                        String minutes = ii.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();

                        // For other types amount holds seconds, and the remainder is the seconds
                        // part shown after the colon, always as two digits.
                        String seconds = String.format(Locale.UK, "%02d", ii.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());

                        // The 3 passed to divide above is the legacy ROUND_FLOOR constant, and the
                        // dividend has scale 0, so minutes are whole and rounded down. An amount
                        // of 125 seconds gives minutes "2" and seconds "05", printed as "  2:05".
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11)+" "+AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)+" "+AlignRightWithPadding(minutes+":"+seconds, 6)+" "+AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);

                    }

                }

                lineDelimiterBytes =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                printer.PRTFeedLines(1);
                // getAmountWithDiscount above -1 means a discount applies; -1 or below skips the
                // whole discount block.
                if(inv.getAmountWithDiscount() > -1){


                    // A discounted amount of exactly 0 means the whole value is waived, so the
                    // discount shown is the full invoice value, e.g. "-20.00".
                    if(inv.getAmountWithDiscount() == 0){
                        byte[] discountLabelBytes = AlignLeftWithPadding("Popust", 20).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountLabelBytes, discountLabelBytes.length);

                        byte[] discountValueEURBytes = AlignRightWithPadding("EUR",  3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueEURBytes, discountValueEURBytes.length);

                        DecimalFormat df = new DecimalFormat("0.00");
                        byte[] discountValueBytes = AlignRightWithPadding( "-" + df.format(inv.value.doubleValue()), LINE_CHAR_COUNT-20-3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueBytes, discountValueBytes.length);
                        printer.PRTFeedLines(1);
                    }else {
                        byte[] discountLabelBytes = AlignLeftWithPadding("Popust", 20).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountLabelBytes, discountLabelBytes.length);

                        byte[] discountValueEURBytes = AlignRightWithPadding("EUR",  3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueEURBytes, discountValueEURBytes.length);

                        DecimalFormat df = new DecimalFormat("0.00");
                        byte[] discountValueBytes = AlignRightWithPadding( "-" + df.format(inv.value.doubleValue() - inv.getAmountWithDiscount()), LINE_CHAR_COUNT-20-3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueBytes, discountValueBytes.length);
                        printer.PRTFeedLines(1);
                    }

                    printer.PRTSendString("\n");
                    // Two fixed text lines follow every discount row, then a full line of dashes
                    // closes the block.
                    byte[] discountConsultationBytes = "Popust se obracuna kot promocija".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(discountConsultationBytes, discountConsultationBytes.length);
                    printer.PRTFeedLines(1);

                    byte[] discountCreditorBytes = "Primer d.o.o.".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(discountCreditorBytes, discountCreditorBytes.length);
                    printer.PRTFeedLines(1);

                    byte[] lineDelimiterBytes1 =  "--------------------------------".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(lineDelimiterBytes1, lineDelimiterBytes1.length);
                    printer.PRTFeedLines(1);

                }
                printer.PRTSendString("\n");
                // Tax header is 17 + 6 + 9 = 32 characters wide, matching the rows printed in the
                // loop below.
                byte[] taxRateTitleBytes = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_tax_rate), 17).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxRateTitleBytes, taxRateTitleBytes.length);

                byte[] taxableAmountTitleBytes = AlignRightWithPadding(ctx.getResources().getString(R.string.printing_invoice_taxable_amount), 6).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxableAmountTitleBytes, taxableAmountTitleBytes.length);

                byte[] taxAmountTitleBytes = AlignRightWithPadding(ctx.getResources().getString(R.string.printing_invoice_tax_amount), LINE_CHAR_COUNT - 20 - 3).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxAmountTitleBytes, taxAmountTitleBytes.length);

                printer.PRTFeedLines(1);

                // Every tax item gets a row; an empty taxItems list prints only the header. A
                // non-numeric taxRate throws NumberFormatException. It is not caught here, since
                // only UnsupportedEncodingException is.
                for(InvoiceTaxItem iti : inv.taxItems){
                // taxRate is a string parsed through double, so "22" becomes 22.0 and prints as
                // "22.00". DecimalFormat("0.00") uses the device locale's decimal separator.
                BigDecimal tax_rate_value = BigDecimal.valueOf(Double.parseDouble(iti.taxRate));
                BigDecimal taxable_amount_value = iti.taxableAmount;
                BigDecimal tax_amount_value = iti.taxAmount;

                taxRateTitleBytes = AlignLeftWithPadding(new DecimalFormat("0.00").format(tax_rate_value), 17).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxRateTitleBytes, taxRateTitleBytes.length);

                taxableAmountTitleBytes = AlignRightWithPadding(new DecimalFormat("0.00").format(taxable_amount_value), 6).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxableAmountTitleBytes, taxableAmountTitleBytes.length);

                taxAmountTitleBytes = AlignRightWithPadding(new DecimalFormat("0.00").format(tax_amount_value), LINE_CHAR_COUNT - 20 - 3).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxAmountTitleBytes, taxAmountTitleBytes.length);

                printer.PRTFeedLines(1);
                }

                // Only issuers that are not taxable print the resource's non-taxable notice, under
                // the tax table.
                if(!fr.LegalEntityTaxableEntity){
                    byte[] nonTaxablePhraseBytes = ctx.getResources().getString(R.string.printing_invoice_non_taxable_entity_text).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(nonTaxablePhraseBytes, nonTaxablePhraseBytes.length);
                    printer.PRTFeedLines(1);
                }

                byte[] lineDelimiterBytes2 =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(lineDelimiterBytes2, lineDelimiterBytes2.length);
                printer.PRTFeedLines(1);

                byte[] totalTitleBytes = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(totalTitleBytes, totalTitleBytes.length);

                byte[] totalValueEURBytes = AlignRightWithPadding("EUR",  3).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(totalValueEURBytes, totalValueEURBytes.length);

                // The total prints the discounted amount when one applies and the plain invoice
                // value otherwise, always with two decimals in a 20 + 3 + 9 layout.
                byte[] totalValueBytes = AlignRightWithPadding( new DecimalFormat("0.00").format((inv.getAmountWithDiscount() > -1 ? inv.getAmountWithDiscount() : inv.value)), LINE_CHAR_COUNT-20-3).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(totalValueBytes, totalValueBytes.length);
                printer.PRTFeedLines(1);

                byte[] lineDelimiterBytes1 =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(lineDelimiterBytes1, lineDelimiterBytes1.length);
                printer.PRTFeedLines(1);

                //general info
                printer.PRTSendString("\n");
                // The payment row appears only for document types 1 and 3; payment types 2, 3, 4
                // and 6 map to resource texts and any other type prints an empty value.
                if(inv.documentType == 1 || inv.documentType == 3) {
                    String paymentText;
                    switch (inv.paymentType){
                        case 2:
                            paymentText = ctx.getResources().getString(R.string.printing_invoice_payment_type_2);
                            break;
                        case 3:
                            paymentText = ctx.getResources().getString(R.string.printing_invoice_payment_type_3);
                            break;
                        case 4:
                            paymentText = ctx.getResources().getString(R.string.printing_invoice_payment_type_4);
                            break;
                        case 6:
                            paymentText = ctx.getResources().getString(R.string.printing_invoice_payment_type_6);
                            break;
                    default:
                        paymentText = "";
                        break;
                }

                // The label is padded or cut to 18 and the payment text right-aligned in 10,
                // giving a 28-character row.
                byte[] paymentLabelBytes = (AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_payment_type_prepend), 18) + AlignRightWithPadding(paymentText,10)).getBytes("ISO-8859-2");

                printer.PRTSendBuffer(paymentLabelBytes, paymentLabelBytes.length);
                printer.PRTFeedLines(1);


                printer.PRTSendString("\n");

                }

                //operator
                byte[] OperatorTitle = ctx.getResources().getString(R.string.printing_invoice_issued_by_prepend).getBytes("ISO-8859-2");
                // The issued-by prefix and the operator name are sent back to back and share one
                // printed line.
                printer.PRTSendBuffer(OperatorTitle, OperatorTitle.length);
                byte[] OperatorTitle1 = fr.OperatorTitle.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(OperatorTitle1, OperatorTitle1.length);
                printer.PRTFeedLines(1);
                printer.PRTSendString("\n");

                //print EOR if present
                if(inv.eor!=null){
                    // The EOR line is skipped entirely when inv.eor is null.
                    byte[] eor = ctx.getResources().getString(R.string.printing_invoice_eor_prepend).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(eor, eor.length);
                    byte[] eorValue = inv.eor.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(eorValue, eorValue.length);
                    printer.PRTFeedLines(1);

                }

                //print zoi for all invoices
                byte[] ZOI_TV = ctx.getResources().getString(R.string.printing_invoice_zoi_prepend).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(ZOI_TV, ZOI_TV.length);
                // Unlike EOR, the ZOI line has no null check; a null inv.zoi throws
                // NullPointerException, which the encoding catch does not handle.
                byte[] ZOI_TV1 = inv.zoi.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(ZOI_TV1, ZOI_TV1.length);
                printer.PRTFeedLines(1);
                printer.PRTSendString("\n");

                printer.PRTSendString("\n");


                // Prints inv.qrCodeString through PRTPrintBarcode2 with the same numeric arguments
                // PrinterSelfTest uses.
                printer.PRTPrintBarcode2(0, 4, 5, 1, 0, inv.qrCodeString);

                //padding
                byte[] padBytes = AlignRightWithPadding(" ").getBytes("ISO-8859-2");
                // AlignRightWithPadding(" ") pads to the full 32 characters, so each of these two
                // rows is a blank line that feeds paper past the code.
                printer.PRTSendBuffer(padBytes, padBytes.length);
                printer.PRTFeedLines(1);


                padBytes = AlignRightWithPadding(" ").getBytes("ISO-8859-2");
                printer.PRTSendBuffer(padBytes, padBytes.length);
                printer.PRTFeedLines(1);

                // A final reset leaves the printer in its default state for the next document.
                printer.PRTReset();
            }

        } catch (UnsupportedEncodingException e){
            // An unsupported ISO-8859-2 encoding stops printing at the first failing conversion;
            // rows already sent stay on the paper and the stack trace is printed.
            e.printStackTrace();
        }

    }

    /**
     * Prints an order form: the same issuer and customer blocks as an invoice, an order number, a
     * fixed-language item table, tax rows, a total, the operator and an optional remark, with no
     * EOR, ZOI or 2D code.
     */
    public void PrintOrderForm(Context ctx, Invoice inv, FiscalRegister fr){
        try {
            if(hasConnected) {
                printer.PRTReset();

                //normal text
                printer.PRTFormatString(false, false, false, false, false);

                byte[] legalEntityTitle = fr.LegalEntityTitle.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(legalEntityTitle, legalEntityTitle.length);
                printer.PRTFeedLines(1);
                byte[] legalEntityAddress = fr.LegalEntityAddress.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(legalEntityAddress, legalEntityAddress.length);
                printer.PRTFeedLines(1);
                byte[] legalEntityPost = fr.LegalEntityPost.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(legalEntityPost, legalEntityPost.length);
                printer.PRTFeedLines(1);
                String TaxNumberPrefix = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
                String TaxNumberSI = "";
                if(fr.LegalEntityTaxableEntity){
                    TaxNumberSI = "SI";
                }else{
                    TaxNumberPrefix = "DS:";
                    TaxNumberSI = "";
                }

                byte[] LegalEntityVATNumber = (TaxNumberPrefix + " " + TaxNumberSI + fr.LegalEntityVATNumber).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(LegalEntityVATNumber, LegalEntityVATNumber.length);
                printer.PRTFeedLines(1);

                // A single space followed by a feed prints as a blank line, here separating the
                // issuer block from what follows.
                byte[] removedZOIorEORnumbers =  " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                printer.PRTFeedLines(1);
                printer.PRTSendString("\n");

                //fixed recipient block for one specific company
                if(NetCabSettings.getCompanyId() == 470){
                    // These recipient rows are fixed literals, each sent and fed separately; the
                    // final newline plus feed leaves space before the customer block.
                    removedZOIorEORnumbers =  "Za".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                    printer.PRTFeedLines(1);

                    removedZOIorEORnumbers =  "Vzorcni Prevoz".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                    printer.PRTFeedLines(1);

                    removedZOIorEORnumbers =  "Primerna ulica 1".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                    printer.PRTFeedLines(1);

                    removedZOIorEORnumbers =  "0000 Vzorcno mesto".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                    printer.PRTFeedLines(1);

                    removedZOIorEORnumbers =  "ID za DDV: 00000000".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                    printer.PRTFeedLines(1);

                    removedZOIorEORnumbers =  "\n".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                    printer.PRTFeedLines(1);
                }


                // Customer selection follows the same rules as in PrintInvoice: all four fields
                // for the full block, otherwise the setting-gated partial block.
                if(inv.customerAddress!=null && "".compareTo(inv.customerAddress)!=0 &&
                        inv.customerTitle!=null && "".compareTo(inv.customerTitle)!=0 &&
                        inv.customerPost!=null && "".compareTo(inv.customerPost)!=0 &&
                        inv.customerVATNumber!=null && "".compareTo(inv.customerVATNumber)!=0) {

                    byte[] customerTitle = ctx.getResources().getString(R.string.printing_invoice_issued_to).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = inv.customerTitle.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = inv.customerAddress.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = inv.customerPost.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    customerTitle = (ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(customerTitle, customerTitle.length);
                    printer.PRTFeedLines(1);
                    printer.PRTSendString("\n");
                }else{
                    if(NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled()) {
                        if (inv.partialCustomerDataIsPresent()) {

                            byte[] customerTitle = ctx.getResources().getString(R.string.printing_invoice_issued_to).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(customerTitle, customerTitle.length);
                            printer.PRTFeedLines(1);

                            if (inv.customerTitle != null && !inv.customerTitle.isEmpty()) {
                                customerTitle = inv.customerTitle.getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            if(inv.customerAddress != null && !inv.customerAddress.isEmpty()) {
                                customerTitle = inv.customerAddress.getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            if(inv.customerPost != null && !inv.customerPost.isEmpty()) {
                                customerTitle = inv.customerPost.getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            if(inv.customerVATNumber != null && !inv.customerVATNumber.isEmpty()) {
                                customerTitle = (ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber).getBytes("ISO-8859-2");
                                printer.PRTSendBuffer(customerTitle, customerTitle.length);
                                printer.PRTFeedLines(1);
                            }

                            printer.PRTSendString("\n");
                        }
                    }
                }

                // The order number is just inv.invoiceNumber after the resource prefix and a
                // space, without premise or device codes.
                byte[] orderFormNumber = (ctx.getResources().getString(R.string.printing_order_form_number_prepend) + " " + inv.invoiceNumber).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(orderFormNumber, orderFormNumber.length);
                printer.PRTFeedLines(1);
                if(inv.duplicateConsecutiveNumber>0){
                    orderFormNumber = (ctx.getResources().getString(R.string.printing_invoice_duplicate_number_prepend)
                            + " "
                            + inv.duplicateConsecutiveNumber)
                            .getBytes("ISO-8859-2");

                    printer.PRTSendBuffer(orderFormNumber, orderFormNumber.length);
                    printer.PRTFeedLines(1);
                }

                // HH gives hours 00-23. The default locale is used, unlike the Locale.UK invoice
                // pattern.
                SimpleDateFormat dateFormatFiscal = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                // Place name and issue time are joined into one string here, unlike PrintInvoice
                // which sends them as two buffers.
                byte[] yearStringResultBytes = ("Ljubljana, "+dateFormatFiscal.format(inv.issueDateTime.getTime())).getBytes("ISO-8859-2");

                printer.PRTSendBuffer(yearStringResultBytes, yearStringResultBytes.length);

                printer.PRTFeedLines(1);
                byte[] emptyLineBytes =  " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(emptyLineBytes, emptyLineBytes.length);
                printer.PRTFeedLines(1);

                //orderform data
                byte[] itemTitleBytes = AlignLeftWithPadding("Naziv", 11).getBytes("ISO-8859-2");
                // Header columns are 11 + 7 + 7 + 7 = 32 characters, with "Naziv" cut or padded on
                // the left and the other three right-aligned.
                printer.PRTSendBuffer(itemTitleBytes, itemTitleBytes.length);


                byte[] priceBytes = AlignRightWithPadding("Cena", 7).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(priceBytes, priceBytes.length);

                byte[] amountBytes = AlignRightWithPadding("Kol.", 7).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(amountBytes, amountBytes.length);

                byte[] valueBytes = AlignRightWithPadding("Vred.", 7).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(valueBytes, valueBytes.length);

                printer.PRTFeedLines(1);

                byte[] lineDelimiterBytes =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                printer.PRTFeedLines(1);

                // Item rows use the same layouts as PrintInvoice; only type 2 differs in how its
                // amount is scaled.
                for(InvoiceItem ii : inv.items) {
                    if (ii.invoiceItemType == 1) {

                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11) + " " + AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);

                    }

                    else if (ii.invoiceItemType == 2) {
                        // Amount is scaled straight to three decimals, so 1.25 prints as "1.250".
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11) + " " + AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);
                    }
                    else if (ii.invoiceItemType == 4 || ii.invoiceItemType == 5) {
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 18) + " " + AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);

                    } else {
                        //time is represented in seconds
                        String minutes = ii.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                        String seconds = String.format(Locale.UK, "%02d", ii.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                        lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11) + " " + AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(minutes + ":" + seconds, 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                        printer.PRTFeedLines(1);

                    }

                }

                lineDelimiterBytes = "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                printer.PRTFeedLines(1);

                // Discount handling matches PrintInvoice: a discounted amount of 0 shows the whole
                // value as discount, otherwise the difference.
                if (inv.getAmountWithDiscount() > -1) {


                    if (inv.getAmountWithDiscount() == 0) {
                        byte[] discountLabelBytes = AlignLeftWithPadding("Popust", 20).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountLabelBytes, discountLabelBytes.length);

                        byte[] discountValueEURBytes = AlignRightWithPadding("EUR", 3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueEURBytes, discountValueEURBytes.length);

                        DecimalFormat df = new DecimalFormat("0.00");
                        byte[] discountValueBytes = AlignRightWithPadding("-" + df.format(inv.value.doubleValue()), LINE_CHAR_COUNT - 20 - 3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueBytes, discountValueBytes.length);
                        printer.PRTFeedLines(1);
                    } else {
                        byte[] discountLabelBytes = AlignLeftWithPadding("Popust", 20).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountLabelBytes, discountLabelBytes.length);

                        byte[] discountValueEURBytes = AlignRightWithPadding("EUR", 3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueEURBytes, discountValueEURBytes.length);

                        DecimalFormat df = new DecimalFormat("0.00");
                        byte[] discountValueBytes = AlignRightWithPadding("-" + df.format(inv.value.doubleValue() - inv.getAmountWithDiscount()), LINE_CHAR_COUNT - 20 - 3).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountValueBytes, discountValueBytes.length);
                        printer.PRTFeedLines(1);
                    }

                    printer.PRTSendString("\n");
                    byte[] discountConsultationBytes = "Popust se obracuna kot promocija".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(discountConsultationBytes, discountConsultationBytes.length);
                    printer.PRTFeedLines(1);

                    byte[] discountCreditorBytes = "Primer d.o.o.".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(discountCreditorBytes, discountCreditorBytes.length);
                    printer.PRTFeedLines(1);

                    byte[] lineDelimiterBytes1 = "--------------------------------".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(lineDelimiterBytes1, lineDelimiterBytes1.length);
                    printer.PRTFeedLines(1);

                }
                printer.PRTSendString("\n");

                // Tax header is three 10-character columns, 30 in all, leaving two spare
                // characters on the line.
                byte[] taxRateTitleBytes = AlignLeftWithPadding("DDV %", 10).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxRateTitleBytes, taxRateTitleBytes.length);

                byte[] taxableAmountTitleBytes = AlignRightWithPadding("Osnova", 10).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxableAmountTitleBytes, taxableAmountTitleBytes.length);

                byte[] taxAmountTitleBytes = AlignRightWithPadding("Zn. DDV", 10).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(taxAmountTitleBytes, taxAmountTitleBytes.length);

                printer.PRTFeedLines(1);


                // An empty taxItems list prints only the header here, as in PrintInvoice.
                for(InvoiceTaxItem iti : inv.taxItems){
                    // The tax rate string is printed as stored, not parsed, so "22" stays "22"
                    // here while PrintInvoice shows "22.00".
                    taxRateTitleBytes = AlignLeftWithPadding(iti.taxRate, 10).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(taxRateTitleBytes, taxRateTitleBytes.length);

                    taxableAmountTitleBytes = AlignRightWithPadding(iti.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(taxableAmountTitleBytes, taxableAmountTitleBytes.length);

                    taxAmountTitleBytes = AlignRightWithPadding(iti.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(taxAmountTitleBytes, taxAmountTitleBytes.length);

                    printer.PRTFeedLines(1);
                }

                if(!fr.LegalEntityTaxableEntity){
                    // The non-taxable notice is padded or cut to exactly 32 characters, so any
                    // text past the 32nd character is not printed.
                    byte[] nonTaxablePhraseBytes = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_non_taxable_entity_text), 32).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(nonTaxablePhraseBytes, nonTaxablePhraseBytes.length);
                    printer.PRTFeedLines(1);
                }

                byte[] transfareNumberBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(transfareNumberBytes, transfareNumberBytes.length);
                printer.PRTFeedLines(1);

                // Invoice value rounded half up to two decimals, used as the total when no
                // discount applies.
                BigDecimal total_amount_value = inv.value.setScale(2, BigDecimal.ROUND_HALF_UP);

                // With or without a discount the total always shows two places, e.g. "15.50".
                // The row is 20 + 12 = 32 wide.
                String amountWithDiscount = (inv.getAmountWithDiscount() > -1) ? BigDecimal.valueOf(inv.getAmountWithDiscount()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : total_amount_value.toPlainString();


                // Label cut or padded to 20 plus the amount right-aligned in 12 gives a
                // 32-character total row.
                byte[] totalTitleBytes = (AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(amountWithDiscount, 12)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(totalTitleBytes, totalTitleBytes.length);

                printer.PRTFeedLines(1);

                byte[] emptyBytesL =  " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(emptyBytesL, emptyBytesL.length);
                printer.PRTFeedLines(1);
                // Prefix and operator name are joined with a space on one line.
                byte[] receiptInfoBytes = (ctx.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fr.OperatorTitle).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(receiptInfoBytes, receiptInfoBytes.length);
                printer.PRTFeedLines(1);

                emptyBytesL =  " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(emptyBytesL, emptyBytesL.length);
                printer.PRTFeedLines(1);

                // The remark line is printed only when orderFormRemark is non-null; an empty
                // string still prints an empty line.
                if(inv.orderFormRemark!=null) {
                    byte[] remarkBytes = inv.orderFormRemark.getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(remarkBytes, remarkBytes.length);
                    printer.PRTFeedLines(1);
                }

                emptyBytesL =  " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(emptyBytesL, emptyBytesL.length);
                printer.PRTFeedLines(1);

                //padding
                byte[] emptyBytes =  " ".getBytes("ISO-8859-2");
                // Unlike PrintInvoice, the form ends after this blank row without a PRTReset call.
                printer.PRTSendBuffer(emptyBytes, emptyBytes.length);
                printer.PRTFeedLines(1);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Running totals for PrintDailyStatistics, kept as instance fields and zeroed at the start of
     * each run; payment types 1 to 6 feed orderValue, cashValue, monetaValue, cardValue,
     * couponValue and appValue in that order.
     */
    float dailyValue = 0;
    float orderValue = 0;
    float cashValue= 0;
    float monetaValue = 0;
    float cardValue = 0;
    float couponValue = 0;
    float appValue = 0;

    /**
     * Prints a header, then for each invoice its number, date, items, optional discount and total,
     * while summing each total into dailyValue and into a per-payment-type sum, and finally prints
     * the six per-type sums and the grand total.
     */
    public void PrintDailyStatistics(Context ctx, ArrayList<Invoice> invoices, FiscalRegister fr, int consecutiveNumber){
        try {
            if(hasConnected) {
                printer.PRTReset();

                //normal text
                printer.PRTFormatString(false, false, false, false, false);

                // Zeroing here keeps totals from an earlier run, on this same instance, out of
                // this report.
                dailyValue = 0;
                orderValue = 0;
                cashValue = 0;
                monetaValue = 0;
                cardValue = 0;
                couponValue = 0;
                appValue = 0;



                DecimalFormat priceDecimalFormat = new DecimalFormat("0.00"); //Always shows 2 decimal places

                byte[] legalEntityTitle = fr.LegalEntityTitle.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(legalEntityTitle, legalEntityTitle.length);
                printer.PRTFeedLines(1);
                byte[] legalEntityAddress = fr.LegalEntityAddress.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(legalEntityAddress, legalEntityAddress.length);
                printer.PRTFeedLines(1);
                byte[] legalEntityPost = fr.LegalEntityPost.getBytes("ISO-8859-2");
                printer.PRTSendBuffer(legalEntityPost, legalEntityPost.length);
                printer.PRTFeedLines(1);

                String TaxNumberSI = "";
                String TaxNumberPrefix = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
                if(fr.LegalEntityTaxableEntity){
                    TaxNumberSI = "SI";
                }else{
                    // replaceAll treats "ID" as a regular expression and replaces every occurrence
                    // in the prefix with "DS", unlike the fixed "DS:" prefix used by the other two
                    // methods.
                    TaxNumberPrefix = TaxNumberPrefix.replaceAll("ID", "DS");
                    TaxNumberSI = "";
                }

                byte[] LegalEntityVATNumber = (TaxNumberPrefix + " " + TaxNumberSI + fr.LegalEntityVATNumber).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(LegalEntityVATNumber, LegalEntityVATNumber.length);
                printer.PRTFeedLines(1);

                byte[] removedZOIorEORnumbers =  " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(removedZOIorEORnumbers, removedZOIorEORnumbers.length);
                printer.PRTFeedLines(1);

                // The report title is the resource text, a space and the caller's
                // consecutiveNumber.
                byte[] orderFormNumber = (ctx.getResources().getString(R.string.printing_daily_statistics_title) + " " + consecutiveNumber).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(orderFormNumber, orderFormNumber.length);
                printer.PRTFeedLines(1);

                // Each invoice block opens with a full line of dashes; an empty list prints only
                // the header, the closing rules and all-zero totals.
                for(Invoice inv : invoices){


                    byte[] marker1 =  "--------------------------------".getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(marker1, marker1.length);
                    printer.PRTFeedLines(1);

                    // Document type 1 gets the invoice number line, type 2 the order form
                    // number line and type 3 the Moneta line. Any other type prints no number line.
                    if (inv.documentType == 1) {
                        // Type 1 uses the invoice prefix, type 2 the order-form prefix and type 3
                        // a fixed "Moneta:" label, each followed by premise-device-number with no
                        // space after the prefix.
                        byte[] itemTitleBytesInvoiceNumber = (ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend)+fr.BusinessPremiseID+"-"+fr.ElectronicDeviceID+"-"+inv.invoiceNumber).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(itemTitleBytesInvoiceNumber, itemTitleBytesInvoiceNumber.length);
                        printer.PRTFeedLines(1);

                    }else if (inv.documentType == 2) {
                        byte[] itemTitleBytesInvoiceNumber = (ctx.getResources().getString(R.string.printing_order_form_number_prepend)+fr.BusinessPremiseID+"-"+fr.ElectronicDeviceID+"-"+inv.invoiceNumber).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(itemTitleBytesInvoiceNumber, itemTitleBytesInvoiceNumber.length);
                        printer.PRTFeedLines(1);
                    }else if (inv.documentType == 3) {
                        byte[] itemTitleBytesInvoiceNumber = ("Moneta:"+fr.BusinessPremiseID+"-"+fr.ElectronicDeviceID+"-"+inv.invoiceNumber).getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(itemTitleBytesInvoiceNumber, itemTitleBytesInvoiceNumber.length);
                        printer.PRTFeedLines(1);
                    }

                    // A new formatter is built per invoice with the default locale, matching the
                    // order-form date pattern.
                    byte[] itemTitleBytesDateNumber = ("Ljubljana, "+(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(inv.issueDateTime.getTime()))).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(itemTitleBytesDateNumber, itemTitleBytesDateNumber.length);
                    printer.PRTFeedLines(1);

                    //orderform data
                    byte[] itemTitleBytes = AlignLeftWithPadding("Naziv", 11).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(itemTitleBytes, itemTitleBytes.length);


                    byte[] priceBytes = AlignRightWithPadding("Cena", 7).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(priceBytes, priceBytes.length);

                    byte[] amountBytes = AlignRightWithPadding("Kol.", 7).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(amountBytes, amountBytes.length);

                    byte[] valueBytes = AlignRightWithPadding("Vred.", 7).getBytes("ISO-8859-2");
                    printer.PRTSendBuffer(valueBytes, valueBytes.length);

                    printer.PRTFeedLines(1);

                    for(InvoiceItem ii : inv.items) {

                        if (ii.invoiceItemType == 1) {
                            // Here both type 1 and type 2 amounts show two decimals, e.g. 2 prints
                            // "2.00", unlike the invoice and order form layouts.
                            byte[] lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11) + " " + AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                            printer.PRTFeedLines(1);

                        }

                        else if (ii.invoiceItemType == 2) {
                            byte[] lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11) + " " + AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                            printer.PRTFeedLines(1);
                        }
                        else if (ii.invoiceItemType == 4 || ii.invoiceItemType == 5) {
                            byte[] lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 18) + " " + AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                            printer.PRTFeedLines(1);

                        } else {
                            //time is represented in seconds
                            String minutes = ii.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal("60"), 3).toPlainString();
                            String seconds = String.format(Locale.UK, "%02d", ii.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal("60")).intValue());
                            byte[] lineDelimiterBytes = (AlignLeftWithPadding(ii.title, 11) + " " + AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " + AlignRightWithPadding(minutes + ":" + seconds, 6) + " " + AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6)).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(lineDelimiterBytes, lineDelimiterBytes.length);
                            printer.PRTFeedLines(1);
                        }

                    }

                    //add discount if exists
                    if(inv.getAmountWithDiscount() > -1){



                        // The same discount rules as in PrintInvoice apply for each invoice in the
                        // report.
                        if(inv.getAmountWithDiscount() == 0){
                            byte[] discountLabelBytes = AlignLeftWithPadding("Popust", 20).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(discountLabelBytes, discountLabelBytes.length);

                            byte[] discountValueEURBytes = AlignRightWithPadding("EUR",  3).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(discountValueEURBytes, discountValueEURBytes.length);

                            DecimalFormat df = new DecimalFormat("0.00");
                            byte[] discountValueBytes = AlignRightWithPadding( "-" + df.format(inv.value.doubleValue()), LINE_CHAR_COUNT-20-3).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(discountValueBytes, discountValueBytes.length);
                            printer.PRTFeedLines(1);
                        }else {
                            byte[] discountLabelBytes = AlignLeftWithPadding("Popust", 20).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(discountLabelBytes, discountLabelBytes.length);

                            byte[] discountValueEURBytes = AlignRightWithPadding("EUR",  3).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(discountValueEURBytes, discountValueEURBytes.length);

                            DecimalFormat df = new DecimalFormat("0.00");
                            byte[] discountValueBytes = AlignRightWithPadding( "-" + df.format(inv.value.doubleValue() - inv.getAmountWithDiscount()), LINE_CHAR_COUNT-20-3).getBytes("ISO-8859-2");
                            printer.PRTSendBuffer(discountValueBytes, discountValueBytes.length);
                            printer.PRTFeedLines(1);
                        }

                        printer.PRTSendString("\n");
                        byte[] discountConsultationBytes = "Popust se obracuna kot promocija".getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountConsultationBytes, discountConsultationBytes.length);
                        printer.PRTFeedLines(1);

                        byte[] discountCreditorBytes = "Primer d.o.o.".getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(discountCreditorBytes, discountCreditorBytes.length);
                        printer.PRTFeedLines(1);

                        byte[] lineDelimiterBytes1 =  "--------------------------------".getBytes("ISO-8859-2");
                        printer.PRTSendBuffer(lineDelimiterBytes1, lineDelimiterBytes1.length);
                        printer.PRTFeedLines(1);

                    }

                    BigDecimal total_amount_value = inv.value.setScale(2, BigDecimal.ROUND_HALF_UP);

                    // The printed total prefers the discounted amount, rounded half up to two
                    // decimals, over the plain invoice value.
                    String amountWithDiscount = (inv.getAmountWithDiscount() > -1) ? BigDecimal.valueOf(inv.getAmountWithDiscount()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : total_amount_value.toPlainString();

                    // The total row is built here but sent only after the sums below are updated;
                    // the printed output is the same either way.
                    byte[] totalTitleBytes = (AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding(amountWithDiscount, 12)).getBytes("ISO-8859-2");

                    // The amount added to the sums uses the same rule as the printed total,
                    // converted to float, so the report totals match the per-invoice rows apart
                    // from float rounding.
                    float valueToAdd;
                    if(inv.getAmountWithDiscount() > -1){
                        valueToAdd = (float)inv.getAmountWithDiscount();
                    }else{
                        valueToAdd = inv.value.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                    }

                    dailyValue += valueToAdd;
                    // Payment types outside 1 to 6 add to dailyValue only, so the six per-type
                    // rows can sum to less than the grand total.
                    switch (inv.getPaymentType()){
                        case 1:
                            orderValue += valueToAdd;
                            break;
                        case 2:
                            cashValue += valueToAdd;
                            break;
                        case 3:
                            monetaValue += valueToAdd;
                            break;
                        case 4:
                            cardValue += valueToAdd;
                            break;
                        case 5:
                            couponValue += valueToAdd;
                            break;
                        case 6:
                            appValue += valueToAdd;
                            break;
                    }

                    printer.PRTSendBuffer(totalTitleBytes, totalTitleBytes.length);

                    printer.PRTFeedLines(1);
                }

                // Dashes, blank lines and another dash line separate the per-invoice section from
                // the totals.
                byte[] marker1 =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(marker1, marker1.length);
                printer.PRTFeedLines(1);

                byte[] paddingBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(paddingBytes, paddingBytes.length);
                printer.PRTFeedLines(1);

                paddingBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(paddingBytes, paddingBytes.length);
                printer.PRTFeedLines(1);

                marker1 =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(marker1, marker1.length);
                printer.PRTFeedLines(1);

                paddingBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(paddingBytes, paddingBytes.length);
                printer.PRTFeedLines(1);



                //totals per payment type
                String[] payment_type_array = ctx.getResources().getStringArray(R.array.invoice_payment_type_array);

                // Array index 0 holds the label for payment type 1 and so on through index 5 for
                // type 6, so the array resource needs at least six entries or an
                // ArrayIndexOutOfBoundsException follows. Only this first label passes through
                // getStringWithoutSpecialLatinLetters. Rows are 22 + 10 = 32 characters.
                byte[] orderFormBytes = (AlignLeftWithPadding(HelperMethods.getStringWithoutSpecialLatinLetters(payment_type_array[0]), 22) + AlignRightWithPadding(priceDecimalFormat.format(orderValue), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(orderFormBytes, orderFormBytes.length);
                printer.PRTFeedLines(1);

                byte[] cashFormBytes = (AlignLeftWithPadding(payment_type_array[1], 22) + AlignRightWithPadding(priceDecimalFormat.format(cashValue), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(cashFormBytes, cashFormBytes.length);
                printer.PRTFeedLines(1);

                byte[] monetaFormBytes = (AlignLeftWithPadding(payment_type_array[2], 22) + AlignRightWithPadding(priceDecimalFormat.format(monetaValue), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(monetaFormBytes, monetaFormBytes.length);
                printer.PRTFeedLines(1);

                byte[] cardFormBytes = (AlignLeftWithPadding(payment_type_array[3], 22) + AlignRightWithPadding(priceDecimalFormat.format(cardValue), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(cardFormBytes, cardFormBytes.length);
                printer.PRTFeedLines(1);

                byte[] couponFormBytes = (AlignLeftWithPadding(payment_type_array[4], 22) + AlignRightWithPadding(priceDecimalFormat.format(couponValue), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(couponFormBytes, couponFormBytes.length);
                printer.PRTFeedLines(1);

                byte[] appFormBytes = (AlignLeftWithPadding(payment_type_array[5], 22) + AlignRightWithPadding(priceDecimalFormat.format(appValue), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(appFormBytes, appFormBytes.length);
                printer.PRTFeedLines(1);

                paddingBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(paddingBytes, paddingBytes.length);
                printer.PRTFeedLines(1);

                // The grand total row uses the same 22 + 10 layout as the per-type rows above it.
                String amountWithDiscount = ctx.getResources().getString(R.string.printing_invoice_value_prepend_all);
                byte[] totalTitleBytes = (AlignLeftWithPadding(amountWithDiscount, 22) + AlignRightWithPadding(String.valueOf(priceDecimalFormat.format(dailyValue)), 10)).getBytes("ISO-8859-2");
                printer.PRTSendBuffer(totalTitleBytes, totalTitleBytes.length);
                printer.PRTFeedLines(1);

                marker1 =  "--------------------------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(marker1, marker1.length);
                printer.PRTFeedLines(1);

                paddingBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(paddingBytes, paddingBytes.length);
                printer.PRTFeedLines(1);



                paddingBytes = " ".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(paddingBytes, paddingBytes.length);
                printer.PRTFeedLines(1);


            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void PrintShiftReport(Context ctx, ShiftRecord sr, FiscalRegister fr){
    }



    /**
     * Prints lower- and upper-case letters, digits with extra characters and a dash run, then a 2D
     * code of a fixed string, to check the character output and code printing. The list, register
     * and number parameters are not read.
     */
    public void PrinterSelfTest(Context ctx, ArrayList<Invoice> invoices, FiscalRegister fr, int consecutiveNumber){
        try {
            if(hasConnected) {
                printer.PRTReset();

                //normal text
                printer.PRTFormatString(false, false, false, false, false);

                byte[] convertibleList =  "abcdefghijklmnoprsttuvzxyq".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(convertibleList, convertibleList.length);
                printer.PRTFeedLines(1);


                convertibleList =  "abcdefghijklmnoprsttuvzxyq".toUpperCase().getBytes("ISO-8859-2");
                printer.PRTSendBuffer(convertibleList, convertibleList.length);
                printer.PRTFeedLines(1);



                convertibleList =  "0123456789\u0438\u045b\u0459\u0440\u0436\u0418\u040b\u0409\u0420\u0416------------".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(convertibleList, convertibleList.length);
                printer.PRTFeedLines(1);


                printer.PRTSendString("\n");
                printer.PRTSendString("\n");



                // Same PRTPrintBarcode2 arguments as PrintInvoice, with a fixed test string in
                // place of the invoice data.
                printer.PRTPrintBarcode2(0, 4, 5, 1, 0, "12345abcdef12345abcdef");
                
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }



    /**
     * Centres txt across the full 32-character line.
     */
    private static String AlignCenterWithPadding(String txt){
        return AlignCenterWithPadding(txt, LINE_CHAR_COUNT);
    }

    /**
     * Text at least lineCharCount long is cut to its first lineCharCount characters. For the
     * 32-wide case, "ABC" gives diff 29, left_side 14 and right_side 15, so 15 trailing and 14
     * leading spaces make exactly 32 characters.
     */
    private static String AlignCenterWithPadding(String txt, int lineCharCount){


        int diff = lineCharCount - txt.length();

        if(diff>0) {
            int left_side = diff / 2;
            int right_side = LINE_CHAR_COUNT - txt.length() - left_side;

            for (int x = 0; x < right_side; x++) {

                String clone = txt + " ";

                if (x < left_side) {
                    clone = " " + clone;
                }

                txt = clone;


            }
        }

        // substring, not padding, fixes the final width at exactly lineCharCount characters.
        return txt.substring(0, lineCharCount);

    }


    /**
     * Right-aligns txt across the full 32-character line; a single space becomes 32 spaces, which
     * the print methods use as blank padding rows.
     */
    private static String AlignRightWithPadding(String txt){
        return AlignRightWithPadding(txt, LINE_CHAR_COUNT);
    }

    /**
     * Pads txt with leading spaces to lineCharCount characters. Overlong text is returned whole,
     * so ("1234.56", 6) prints "1234.56" and widens its row. The value columns are sized for
     * amounts up to six characters, such as "999.99".
     */
    private static String AlignRightWithPadding(String txt, int lineCharCount){


        // diff is how many spaces are missing; zero or negative means the text is already wide
        // enough and is returned unchanged, e.g. ("12.50", 6) gives " 12.50".
        int diff = lineCharCount - txt.length();
        if(diff>0) {

            for (int x = 0; x < diff; x++) {

                String clone = " " + txt;
                txt = clone;


            }
        }

        // Overlong text is returned whole, so no digit of a right-aligned number is lost.
        return txt;

    }

    /**
     * Left-aligns txt across the full 32-character line.
     */
    private static String AlignLeftWithPadding(String txt){
        return AlignLeftWithPadding(txt, LINE_CHAR_COUNT);
    }

    /**
     * Always returns exactly lineCharCount characters: short text is padded with trailing spaces
     * and long text cut, e.g. ("Naziv", 11) gives "Naziv" plus six spaces. A null txt throws
     * NullPointerException at length().
     */
    private static String AlignLeftWithPadding(String txt, int lineCharCount){


        int diff = lineCharCount - txt.length();
        if(diff>0) {

            for (int x = 0; x < diff; x++) {

                String clone = txt + " ";
                txt = clone;

            }
        }

        // The substring keeps overlong titles, such as item names, from pushing later columns to
        // the right.
        return txt.substring(0, lineCharCount);

    }

    /**
     * Prints the single word "Test" when connected, as a quick check that bytes reach the printer;
     * it also zeroes dailyValue.
     */
    public void TestPrint(Context ctx){

        if(hasConnected) {
            try {

                printer.PRTReset();

                //normal text
                printer.PRTFormatString(false, false, false, false, false);

                dailyValue = 0;

                DecimalFormat priceDecimalFormat = new DecimalFormat("0.00"); //Always shows 2 decimal places

                byte[] testt = "Test".getBytes("ISO-8859-2");
                printer.PRTSendBuffer(testt, testt.length);
                printer.PRTFeedLines(1);



            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

}

/*
 * Formats fiscal invoices, order forms, daily statistics and shift reports as fixed-width text
 * lines and sends them to a Bluetooth receipt printer through a BluetoothService. Initialize must
 * run first: it creates the service, connects to the given device and writes a print-mode byte
 * sequence. Until then mService is null, so PrintInvoice, PrintOrderForm and PrintDailyStatistics
 * return early, and the shift report drops every line. The print methods read issuer data from a
 * FiscalRegister and document data from Invoice objects. They build each row with the padding
 * helpers so columns fit the 32-character width, and send it with GBK encoding. Connection loss
 * and failed connects arrive as handler messages and, like a failed Initialize, notify
 * TaxiMeterInterface.
 */
package android.taxi.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

import com.zj.btsdk.BluetoothService;

import defaultPackage.PRTAndroidPrint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance starts with no connection; Initialize fills mService, and every later print call on
 * the same instance writes through it.
 */
public class PrintServiceBlueToothPrinter {

    /**
     * Uses the tag constant from PrintService as the logger name rather than this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(PrintService.TAG_PRINTSERVICE);

    /**
     * Printable width in characters and the default width for the one-argument alignment
     * overloads. The fixed column widths in the print methods add up to it, for example 14 + 6 + 4
     * + 8 in the invoice item header.
     */
    private static int LINE_CHAR_COUNT = 32;

    /**
     * Running totals for PrintDailyStatistics. All seven are zeroed at its start, and each invoice
     * adds to dailyValue and to at most one payment-type total. They keep the last report's values
     * after the call returns.
     */
    float dailyValue = 0F;
    float orderValue = 0F;
    float cashValue = 0F;
    float monetaValue = 0F;
    float cardValue = 0F;
    float couponValue = 0F;
    float appValue = 0F;

    /**
     * Null until Initialize constructs it, and the print methods test it before sending. If the
     * constructor succeeds but the availability check fails, the object stays assigned here while
     * NetCabService.printService is cleared.
     */
    BluetoothService mService=null;

    /**
     * Connects to the given device and reports the outcome. connected comes from isAvailable()
     * before connect() is called, so the log message and failure path follow that check. An
     * exception thrown before the check, such as by the constructor, leaves connected false and
     * takes the failure path. One thrown by connect() or write() after a true check is only
     * printed.
     */
    public void Initialize(BluetoothDevice con_dev){
        boolean connected = false;
        // Initialize the BluetoothService to perform bluetooth connections
        try {
            // Stores the device address in a static field of PRTAndroidPrint, where any reader of
            // that field sees it.
            PRTAndroidPrint.bluetoothAddress = con_dev.getAddress();
            // Passes mHandler so connection-state messages come back to handleMessage below. Field
            // initializers run before any method, so the handler is already set here.
            mService = new BluetoothService(null, mHandler);
            connected = mService.isAvailable();
            mService.connect(con_dev);
            // The third byte starts at 0x00 and is OR-ed with 0x10, so the sequence written is
            // 0x1B 0x21 0x10.
            byte[] bufPrintMode = { 0x1B, 0x21, 0x00 }; // print mode
            bufPrintMode[2] |= 0x10;

            mService.write(bufPrintMode);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(connected)
            log.info("Successfully connected");
        else
        {
            log.info("Connection failed");

            // The static print service reference is cleared and the reconnect flag raised before
            // TaxiMeterInterface is told the connection shut down, so that callback already sees
            // both changes.
            NetCabService.printService=null;
            TaxiMeterInterface.reconnectBlueToothPrinter=true;
            TaxiMeterInterface.bluetoothConnectionHasShutDown();
        }
    }

    // The Handler that gets information back from the BluetoothService
    private final  Handler mHandler = new Handler() {
        // The Handler is created with the no-argument constructor, so handleMessage runs on the
        // Looper of the thread that built this object. That thread must have a Looper, or
        // construction throws.
        @Override
        public void handleMessage(Message msg) {
            // Only message codes 5 and 6 are acted on; any other code sent by BluetoothService is
            // ignored.
            switch (msg.what) {
                // Message 5 triggers the same shutdown notice as a failed Initialize. Message 6
                // takes the same failure path as Initialize.
                case 5:
                    log.info("Connection to printer lost");
                    TaxiMeterInterface.bluetoothConnectionHasShutDown();
                    break;
                case 6:
                    log.info("Unable to connect");
                    NetCabService.printService=null;
                    TaxiMeterInterface.reconnectBlueToothPrinter=true;
                    TaxiMeterInterface.bluetoothConnectionHasShutDown();
                    break;
            }
        }

    };


    /**
     * Prints a full fiscal invoice in this order: issuer block, optional recipient, number and
     * date, item table, tax table, total, payment type, operator, EOR and ZOI, then the QR code.
     * Every line goes through sendMessage with GBK, and a null mService skips the whole invoice.
     */
    public void PrintInvoice(Context ctx, Invoice inv, FiscalRegister fr){

        if(mService==null){
            log.debug("!!!PRINTING FAILED BECAUSE mService is NULL!!!");
            return;
        }


        // The invoice starts with a blank line before the issuer block.
        mService.sendMessage("\n", "GBK");

        //Sender:
        String printText = fr.LegalEntityTitle;
        mService.sendMessage(printText, "GBK");

        printText = fr.LegalEntityAddress;
        mService.sendMessage(printText, "GBK");

        printText = fr.LegalEntityPost;
        mService.sendMessage(printText, "GBK");

        String invoiceIssuerTaxNumberPrepend = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
        String legalEntityVATnumber = "";

        // A taxable issuer gets the resource prefix, a space, "SI" and the VAT number, giving
        // "<prefix> SI12345678". A non-taxable issuer gets "DS: 12345678" with no SI.
        if (fr.LegalEntityTaxableEntity) {
            legalEntityVATnumber = "SI";
        } else {
            invoiceIssuerTaxNumberPrepend = "DS:";
        }
        printText = invoiceIssuerTaxNumberPrepend + " " + legalEntityVATnumber + fr.LegalEntityVATNumber;
        mService.sendMessage(printText, "GBK");

        mService.sendMessage("\n", "GBK");

        //Recipient:
        if ((inv.customerAddress != null) && !"".equals(inv.customerAddress)
                && (inv.customerTitle != null) && !"".equals(inv.customerTitle)
                && (inv.customerPost != null) && !"".equals(inv.customerPost)
                && (inv.customerVATNumber != null) && !"".equals(inv.customerVATNumber)) {

            // Reached only when all four customer fields are non-null and non-empty; the block
            // then prints title, address, post and VAT number in that order.
            printText = ctx.getResources().getString(R.string.printing_invoice_issued_to);
            mService.sendMessage(printText, "GBK");

            printText = inv.customerTitle;
            mService.sendMessage(printText, "GBK");
            printText = inv.customerAddress;
            mService.sendMessage(printText, "GBK");
            printText = inv.customerPost;
            mService.sendMessage(printText, "GBK");
            printText = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber;
            mService.sendMessage(printText, "GBK");

            mService.sendMessage("\n", "GBK");
        } else if (NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled() && inv.partialCustomerDataIsPresent()){

            // Partial block, used when the full test fails, the partial-data setting is on and the
            // invoice reports partial data. Each field prints only if non-null and non-empty, so
            // an invoice with only a title prints the heading, the title and a blank line.
            printText = ctx.getResources().getString(R.string.printing_invoice_issued_to);
            mService.sendMessage(printText, "GBK");

            if( (inv.customerTitle != null) && !inv.customerTitle.isEmpty()) {
                printText = inv.customerTitle;
                mService.sendMessage(printText, "GBK");
            }
            if( (inv.customerAddress != null) && !inv.customerAddress.isEmpty()) {
                printText = inv.customerAddress;
                mService.sendMessage(printText, "GBK");
            }
            if( (inv.customerPost != null) && !inv.customerPost.isEmpty()) {
                printText = inv.customerPost;
                mService.sendMessage(printText, "GBK");
            }
            if( (inv.customerVATNumber != null) && !inv.customerVATNumber.isEmpty()) {
                printText = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber;
                mService.sendMessage(printText, "GBK");
            }

            mService.sendMessage("\n", "GBK");
        }


        //Document info:
        if(!inv.isDuplicateRequest) {
            // A new invoice takes premise and device ids from the current FiscalRegister. A
            // duplicate request uses the codes stored on the invoice, so the reprint shows those
            // even if the register's ids differ now.
            printText = ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + inv.invoiceNumber;
            mService.sendMessage(printText, "GBK");
        } else {
            printText = ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + inv.businessPremiseCode + "-" + inv.registerCode + "-" + inv.invoiceNumber;
            mService.sendMessage(printText, "GBK");
        }
        // The duplicate counter line appears only for values above zero, so zero or a negative
        // number prints nothing.
        if(inv.duplicateConsecutiveNumber > 0){
            printText = ctx.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + inv.duplicateConsecutiveNumber;
            mService.sendMessage(printText, "GBK");
        }
        // Locale.UK fixes the formatter's locale. The pattern gives day.month.year and hour:minute
        // on a 24-hour clock.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK);
        printText = "Ljubljana, " + sdfDate.format(inv.issueDateTime.getTime());
        mService.sendMessage(printText, "GBK");

        mService.sendMessage("\n", "GBK");

        //Items:
        printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_title), 14) +
                    AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_price), 6) +
                    AlignCenterWithPadding(ctx.getResources().getString(R.string.printing_invoice_ammount), 4) +
                    AlignRightWithPadding(ctx.getResources().getString(R.string.printing_invoice_value), LINE_CHAR_COUNT - 14 - 6 - 4);
        // Header widths 14, 6 and 4 plus the remainder 32 - 24 = 8 fill one 32-character row. The
        // left and centre helpers cut labels longer than their width.
        mService.sendMessage(printText, "GBK");

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        // invoiceItemType picks the row layout. Type 1 shows a whole-number amount and type 2 a
        // three-decimal amount. Types 4 and 5 drop the price column, and any other type treats the
        // amount as seconds and shows minutes:seconds.
        for(InvoiceItem ii : inv.items) {
            if(ii.invoiceItemType == 1) {
                // Row width is 11 + 1 + 6 + 1 + 6 + 1 + 6 = 32. The title is cut to 11 characters,
                // but right-aligned numbers are never cut, so a value such as 1234.50 (7
                // characters) pushes the row to 33.
                printText = AlignLeftWithPadding(ii.title, 11) + " " +
                            AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                            AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                            AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            } else if(ii.invoiceItemType == 2) {
                // Dividing by 1 leaves the amount unchanged; setScale(3) then prints 2.5 as 2.500
                // and 1.2345 as 1.235.
                printText = AlignLeftWithPadding(ii.title, 11) + " " +
                        AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.amount.divide(new BigDecimal(("1"))).setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            } else if(ii.invoiceItemType == 4 || ii.invoiceItemType == 5) {
                // Types 4 and 5 widen the title to 18 and omit the price, keeping 18 + 1 + 6 + 1 +
                // 6 = 32.
                printText = AlignLeftWithPadding(ii.title, 18) + " " +
                        AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            } else {
                // The amount is rounded to whole seconds. The int argument 3 is
                // BigDecimal.ROUND_FLOOR with scale 0, so minutes are floored. Seconds are
                // zero-padded: 125 prints as "2:05", and 59.6 rounds to 60 and prints as "1:00".
                String invMin = ii.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(60), 3).toPlainString();
                String invSec = String.format(Locale.UK, "%02d", ii.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal(60)).intValue());
                printText = AlignLeftWithPadding(ii.title, 11) + " " +
                        AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(invMin + ":" + invSec, 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            }
        }

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        //Tax:
        printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_tax_rate), 17) + AlignRightWithPadding(ctx.getResources().getString(R.string.printing_invoice_taxable_amount), 6) + AlignRightWithPadding(ctx.getResources().getString(R.string.printing_invoice_tax_amount), LINE_CHAR_COUNT - 20 - 3);
        // Tax header widths are 17 + 6 + (32 - 20 - 3 = 9) = 32.
        mService.sendMessage(printText, "GBK");
        // Each tax item is printed on its own row. taxRate is a string parsed as a double, so
        // non-numeric text throws NumberFormatException.
        for (InvoiceTaxItem iti : inv.taxItems) {
        BigDecimal taxRate = BigDecimal.valueOf(Double.parseDouble(iti.taxRate));
        BigDecimal taxableAmount = iti.taxableAmount;
        BigDecimal taxAmount = iti.taxAmount;
        // Each number is formatted with DecimalFormat "0.00", which rounds half-even by default,
        // so a rate of "22" prints as 22.00. The taxable amount has only 6 columns, so amounts of
        // 1000.00 or more push the row past 32.
        printText = AlignLeftWithPadding(new DecimalFormat("0.00").format(taxRate), 17) + AlignRightWithPadding(new DecimalFormat("0.00").format(taxableAmount), 6) + AlignRightWithPadding(new DecimalFormat("0.00").format(taxAmount), LINE_CHAR_COUNT - 20 - 3);
        mService.sendMessage(printText, "GBK");
        }

        // A non-taxable issuer gets an extra notice line from resources after the tax rows.
        if(!fr.LegalEntityTaxableEntity) {
            printText = ctx.getResources().getString(R.string.printing_invoice_non_taxable_entity_text);
            mService.sendMessage(printText, "GBK");
        }

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        //Summary:
        printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20) + AlignRightWithPadding("EUR", 3);
        // The total row is the label padded or cut to 20, "EUR" in 3, then the value right-aligned
        // in the remaining 9, so 45.00 becomes four spaces and "45.00".
        printText = printText + AlignRightWithPadding(new DecimalFormat("0.00").format(inv.value), LINE_CHAR_COUNT - 20 - 3);
        mService.sendMessage(printText, "GBK");

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        mService.sendMessage("\n", "GBK");

        // The payment type shows only for document types 1 and 3. Codes 2, 3, 4 and 6 pick a
        // label; any other code leaves it empty, so the row ends in ten spaces after the
        // 18-character prefix.
        if((inv.documentType == 1) || (inv.documentType == 3)){
            //Payment type:
            printText = "";
            switch (inv.paymentType) {
                case 2:
                    printText = ctx.getResources().getString(R.string.printing_invoice_payment_type_2);
                    break;
                case 3:
                    printText = ctx.getResources().getString(R.string.printing_invoice_payment_type_3);
                    break;
                case 4:
                    printText = ctx.getResources().getString(R.string.printing_invoice_payment_type_4);
                    break;
                case 6:
                    printText = ctx.getResources().getString(R.string.printing_invoice_payment_type_6);
                    break;
            }
            printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_payment_type_prepend), 18) + AlignRightWithPadding(printText, 10);
            mService.sendMessage(printText, "GBK");

            mService.sendMessage("\n", "GBK");
        }

        //Issued by:
        printText = ctx.getResources().getString(R.string.printing_invoice_issued_by_prepend) + fr.OperatorTitle;
        mService.sendMessage(printText, "GBK");

        mService.sendMessage("\n", "GBK");

        //EOR, ZOI:
        if(inv.eor != null){
            // EOR prints only when the invoice carries one, while the ZOI line below prints every
            // time.
            printText = ctx.getResources().getString(R.string.printing_invoice_eor_prepend) + inv.eor;
            mService.sendMessage(printText, "GBK");
        }
        printText = ctx.getResources().getString(R.string.printing_invoice_zoi_prepend) + inv.zoi;
        mService.sendMessage(printText, "GBK");

        mService.sendMessage("\n", "GBK");

        // The QR code follows the text block and is followed by one more blank line. printQRCode
        // checks mService again and reads the printer type preference.
        printQRCode(ctx,inv.qrCodeString);
        mService.sendMessage("\n", "GBK");

    }


    /**
     * Sends qrdata as a printer QR command in one of two byte layouts. The shared preference
     * bluetooth_printer_old_type picks the layout and counts as true when unset.
     */
    private void printQRCode(Context ctx, String qrdata){

        if(mService==null){
            log.debug("!!!PRINTING FAILED BECAUSE mService is NULL!!!");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean oldType = prefs.getBoolean("bluetooth_printer_old_type", true);

        if(oldType) {

            // Old layout: a fixed seven-byte header whose sixth byte is the string length cast to
            // a byte, so only the low eight bits of the length are kept. The header and text bytes
            // go out together in one write.
            byte[] qrHeader = new byte[]{27, 90, 4, 1, 6, (byte) qrdata.length(), 0};

            // getBytes() with no argument encodes with the platform default charset.
            byte[] asciiByte = qrdata.getBytes();

            byte[] qrCommandWithData = new byte[qrHeader.length + asciiByte.length];
            System.arraycopy(qrHeader, 0, qrCommandWithData, 0, qrHeader.length);
            System.arraycopy(asciiByte, 0, qrCommandWithData, qrHeader.length, asciiByte.length);
            mService.write(qrCommandWithData);
        } else {

            try {
                // The length field is the text length plus 3, split into low and high bytes. 40
                // characters give 43, so pL = 43 and pH = 0; 300 characters give 303, so pL = 47
                // and pH = 1.
                int pL_int = qrdata.length() + 3;
                byte pL = (byte)(pL_int % 256);
                byte pH = (byte)(pL_int / 256);

                byte[] cmd = {29, 40, 107, 4, 0, 49, 65, 50, 0};

                byte[] cmd1 = {29, 40, 107, 3, 0, 49, 67, 3};

                byte[] cmd2 = {29, 40, 107, 3, 0, 49, 69, 49};

                byte[] cmd3 = {29, 40, 107, pL, pH, 49, 80, 48};

                byte[] cmd4 = {29, 40, 107, 3, 0, 49, 81, 48};

                // Each command is a separate write, sent in a fixed order. The raw text goes
                // between cmd3, which carries the length, and cmd4.
                mService.write(cmd);

                mService.write(cmd1);
                mService.write(cmd2);
                mService.write(cmd3);
                mService.write(qrdata.getBytes());
                mService.write(cmd4);


            } catch (Exception e) {
                // An exception in the new layout is logged and not rethrown, so PrintInvoice still
                // sends its final blank line.
                log.error("New print failed", e);
            }
        }

    }

    /**
     * Prints an order form with the same issuer and recipient blocks as PrintInvoice but a shorter
     * body. The body has the number without premise or device ids, item and tax tables with fixed
     * column titles, a total without currency, the operator and an optional remark. It prints no
     * payment type, EOR, ZOI or QR code, and returns at once when mService is null.
     */
    public void PrintOrderForm(Context ctx, Invoice inv, FiscalRegister fr){

        if(mService==null){
            log.debug("!!!PRINTING FAILED BECAUSE mService is NULL!!!");
            return;
        }
        // Sender:
        String printText = fr.LegalEntityTitle;
        mService.sendMessage(printText, "GBK");

        printText = fr.LegalEntityAddress;
        mService.sendMessage(printText, "GBK");

        printText = fr.LegalEntityPost;
        mService.sendMessage(printText, "GBK");


        String invoiceIssuerTaxNumberPrepend = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
        String legalEntityVATnumber = "";

        if(fr.LegalEntityTaxableEntity){
            legalEntityVATnumber = "SI";
        } else {
            invoiceIssuerTaxNumberPrepend = "DS:";
        }
        printText = invoiceIssuerTaxNumberPrepend + " " + legalEntityVATnumber + fr.LegalEntityVATNumber;
        mService.sendMessage(printText, "GBK");

        // A single space is sent as the separator line here, where PrintInvoice sends "\n".
        mService.sendMessage(" ", "GBK");

        // When the configured company id equals 470, a fixed block of five lines and its own blank
        // line prints between issuer and recipient; any other id skips it.
        if (NetCabSettings.getCompanyId() == 470) {
            mService.sendMessage("Za", "GBK");
            mService.sendMessage("Sample Cab Company", "GBK");
            mService.sendMessage("Sample Street 1", "GBK");
            mService.sendMessage("1000 Ljubljana", "GBK");
            mService.sendMessage("ID za DDV: 00000000", "GBK");
            mService.sendMessage("\n", "GBK");
        }


        //Recipient:
        if ((inv.customerAddress != null) && !"".equals(inv.customerAddress)
                && (inv.customerTitle != null) && !"".equals(inv.customerTitle)
                && (inv.customerPost != null) && !"".equals(inv.customerPost)
                && (inv.customerVATNumber != null) && !"".equals(inv.customerVATNumber)) {

            // Same recipient rules as PrintInvoice: the full block when all four fields are
            // present, otherwise the partial block when the setting allows it.
            printText = ctx.getResources().getString(R.string.printing_invoice_issued_to);
            mService.sendMessage(printText, "GBK");

            printText = inv.customerTitle;
            mService.sendMessage(printText, "GBK");
            printText = inv.customerAddress;
            mService.sendMessage(printText, "GBK");
            printText = inv.customerPost;
            mService.sendMessage(printText, "GBK");
            printText = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber;
            mService.sendMessage(printText, "GBK");

            mService.sendMessage("\n", "GBK");
        } else if (NetCabSettings.printingPartialCustomerDataForFiscalRegisterIsEnabled() && inv.partialCustomerDataIsPresent()){

            printText = ctx.getResources().getString(R.string.printing_invoice_issued_to);
            mService.sendMessage(printText, "GBK");

            if( (inv.customerTitle != null) && !inv.customerTitle.isEmpty()) {
                printText = inv.customerTitle;
                mService.sendMessage(printText, "GBK");
            }
            if( (inv.customerAddress != null) && !inv.customerAddress.isEmpty()) {
                printText = inv.customerAddress;
                mService.sendMessage(printText, "GBK");
            }
            if( (inv.customerPost != null) && !inv.customerPost.isEmpty()) {
                printText = inv.customerPost;
                mService.sendMessage(printText, "GBK");
            }
            if( (inv.customerVATNumber != null) && !inv.customerVATNumber.isEmpty()) {
                printText = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + inv.customerVATNumber;
                mService.sendMessage(printText, "GBK");
            }

            mService.sendMessage("\n", "GBK");
        }


        //Document info:
        printText = ctx.getResources().getString(R.string.printing_order_form_number_prepend) + " " + inv.invoiceNumber;
        // The number is the order-form prefix, a space and the bare invoice number.
        mService.sendMessage(printText, "GBK");

        if(inv.duplicateConsecutiveNumber > 0){
            printText = ctx.getResources().getString(R.string.printing_invoice_duplicate_number_prepend) + " " + inv.duplicateConsecutiveNumber;
            mService.sendMessage(printText, "GBK");
        }

        // HH gives hours 0–23, so five past midnight prints as 00:05. With no locale given, the
        // device default applies.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        printText = "Ljubljana, " + sdfDate.format(inv.issueDateTime.getTime());
        mService.sendMessage(printText, "GBK");

        mService.sendMessage(" ", "GBK");

        //Items:
        printText = AlignLeftWithPadding("Naziv", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("Kol.", 7) + AlignRightWithPadding("Vred.", 7);
        // Fixed labels padded to 11, 7, 7 and 7 give the 32-character row.
        mService.sendMessage(printText, "GBK");

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        for(InvoiceItem ii : inv.items) {

            if(ii.invoiceItemType == 1) {
                printText = AlignLeftWithPadding(ii.title, 11) + " " +
                        AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            } else if(ii.invoiceItemType == 2) {
                // Type 2 amounts are rounded straight to three decimals here; the printed result
                // matches the invoice, with 1.2345 giving 1.235.
                printText = AlignLeftWithPadding(ii.title, 11) + " " +
                        AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.amount.setScale(3, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            } else if(ii.invoiceItemType == 4 || ii.invoiceItemType == 5) {
                printText = AlignLeftWithPadding(ii.title, 18) + " " +
                        AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            } else {
                String invMin = ii.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(60), 3).toPlainString();
                String invSec = String.format(Locale.UK, "%02d", ii.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal(60)).intValue());
                printText = AlignLeftWithPadding(ii.title, 11) + " " +
                        AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                        AlignRightWithPadding(invMin + ":" + invSec, 6) + " " +
                        AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                mService.sendMessage(printText, "GBK");
            }
        }

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        //Tax:
        printText = AlignLeftWithPadding("DDV %", 10) + AlignRightWithPadding("Osnova", 10) + AlignRightWithPadding("Zn. DDV", 10);
        // Tax rows use three 10-character columns. The rate string is printed as stored and cut to
        // 10, not parsed, so "22" stays "22", while amounts are rounded half-up to two decimals.
        mService.sendMessage(printText, "GBK");
        for(InvoiceTaxItem iti : inv.taxItems){
            printText = AlignLeftWithPadding(iti.taxRate, 10) + AlignRightWithPadding(iti.taxableAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10) + AlignRightWithPadding(iti.taxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 10);
            mService.sendMessage(printText, "GBK");
        }
        if(!fr.LegalEntityTaxableEntity) {
            // Padding to 32 also cuts, so a non-taxable notice longer than one row keeps only its
            // first 32 characters.
            printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_non_taxable_entity_text), 32);
            mService.sendMessage(printText, "GBK");
        }

        mService.sendMessage(" ", "GBK");

        //Summary:
        printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20);
        // The total row is a 20-character label plus the value right-aligned in 12, with no
        // currency column.
        printText = printText + AlignRightWithPadding(inv.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12);
        mService.sendMessage(printText, "GBK");

        mService.sendMessage(" ", "GBK");

        //Issued by:
        printText = ctx.getResources().getString(R.string.printing_invoice_issued_by_prepend) + " " + fr.OperatorTitle;
        // A space separates the prefix from the operator title here, unlike in PrintInvoice.
        mService.sendMessage(printText, "GBK");

        //Remark:
        if(inv.orderFormRemark != null){
            // The remark is sent as it is, without padding or cutting, and only when non-null.
            printText = inv.orderFormRemark;
            mService.sendMessage(printText, "GBK");
        }

        mService.sendMessage(" ", "GBK");

    }

    /**
     * Prints one block per invoice in invList, then per-payment-type totals and a grand total. The
     * totals are zeroed first, so each call counts only the invoices it is given. An empty list
     * prints the header, the closing lines and every total as 0.00; dailyConsecutiveNumber only
     * appears after the title.
     */
    public void PrintDailyStatistics(Context ctx, ArrayList<Invoice> invList, FiscalRegister fr, int dailyConsecutiveNumber){

        if(mService==null){
            log.debug("!!!PRINTING FAILED BECAUSE mService is NULL!!!");
            return;
        }

        dailyValue = 0F;
        orderValue = 0F;
        cashValue = 0F;
        monetaValue = 0F;
        cardValue = 0F;
        couponValue = 0F;
        appValue = 0F;

        // Shared by the seven total rows below, each printed with exactly two decimals.
        DecimalFormat df = new DecimalFormat("0.00");


        //Sender:
        String printText = fr.LegalEntityTitle;
        mService.sendMessage(printText, "GBK");

        printText = fr.LegalEntityAddress;
        mService.sendMessage(printText, "GBK");

        printText = fr.LegalEntityPost;
        mService.sendMessage(printText, "GBK");

        String invoiceIssuerTaxNumberPrepend = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend);
        String legalEntityVATnumber = "";

        if(fr.LegalEntityTaxableEntity){
            legalEntityVATnumber = "SI";
        } else {
            // Here the non-taxable prefix replaces every "ID" in the resource text with "DS",
            // unlike the fixed "DS:" used by PrintInvoice and PrintOrderForm.
            invoiceIssuerTaxNumberPrepend = invoiceIssuerTaxNumberPrepend.replaceAll("ID", "DS");
        }

        printText = invoiceIssuerTaxNumberPrepend + " " + legalEntityVATnumber + fr.LegalEntityVATNumber;
        mService.sendMessage(printText, "GBK");

        mService.sendMessage(" ", "GBK");

        printText = ctx.getResources().getString(R.string.printing_daily_statistics_title) + " " + dailyConsecutiveNumber;
        mService.sendMessage(printText, "GBK");

        for(Invoice inv : invList){

            printText = "--------------------------------";
            mService.sendMessage(printText, "GBK");

            //Document info:
            if(inv.documentType == 1){
                // documentType picks the number line: 1 the invoice prefix, 2 the order-form
                // prefix and 3 a fixed "Moneta:" label, each with premise and device ids from the
                // register. Any other type prints no number line.
                printText = ctx.getResources().getString(R.string.printing_invoice_invoice_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + inv.invoiceNumber;
                mService.sendMessage(printText, "GBK");
            } else if (inv.documentType == 2){
                printText = ctx.getResources().getString(R.string.printing_order_form_number_prepend) + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + inv.invoiceNumber;
                mService.sendMessage(printText, "GBK");
            } else if (inv.documentType == 3){
                printText = "Moneta:" + fr.BusinessPremiseID + "-" + fr.ElectronicDeviceID + "-" + inv.invoiceNumber;
                mService.sendMessage(printText, "GBK");
            }

            // The formatter is built per invoice without a locale, so the device default locale
            // applies.
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            printText = "Ljubljana, " + sdfDate.format(inv.issueDateTime.getTime());
            mService.sendMessage(printText, "GBK");

            //Items:
            printText = AlignLeftWithPadding("Naziv", 11) + AlignRightWithPadding("Cena", 7) + AlignRightWithPadding("Kol.", 7) + AlignRightWithPadding("Vred.", 7);
            mService.sendMessage(printText, "GBK");

            for(InvoiceItem ii : inv.items) {
                // Types 1 and 2 both show the amount with two decimals here, unlike the invoice
                // and order form.
                if(ii.invoiceItemType == 1) {
                    printText = AlignLeftWithPadding(ii.title, 11) + " " +
                                AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                                AlignRightWithPadding(ii.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                                AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    mService.sendMessage(printText, "GBK");
                } else if(ii.invoiceItemType == 2) {
                    printText = AlignLeftWithPadding(ii.title, 11) + " " +
                            AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                            AlignRightWithPadding(ii.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                            AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    mService.sendMessage(printText, "GBK");
                } else if(ii.invoiceItemType == 4 || ii.invoiceItemType == 5) {
                    printText = AlignLeftWithPadding(ii.title, 18) + " " +
                            AlignRightWithPadding(ii.amount.setScale(0, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                            AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    mService.sendMessage(printText, "GBK");
                } else {
                    String invMin = ii.amount.setScale(0, RoundingMode.HALF_UP).divide(new BigDecimal(60), 3).toPlainString();
                    String invSec = String.format(Locale.UK, "%02d", ii.amount.setScale(0, RoundingMode.HALF_UP).remainder(new BigDecimal(60)).intValue());
                    printText = AlignLeftWithPadding(ii.title, 11) + " " +
                            AlignRightWithPadding(ii.price.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6) + " " +
                            AlignRightWithPadding(invMin + ":" + invSec, 6) + " " +
                            AlignRightWithPadding(ii.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 6);
                    mService.sendMessage(printText, "GBK");
                }
            }

            //Summary:
            printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend), 20);
            printText = printText + AlignRightWithPadding(inv.value.setScale(2, RoundingMode.HALF_UP).toPlainString(), 12);
            mService.sendMessage(printText, "GBK");

            float invoiceValue = 0F;

            // Uses the discounted amount when getAmountWithDiscount() returns more than -1.
            // Otherwise it takes the invoice value rounded half-up to two decimals, so 12.345 adds
            // 12.35; a result of -1 or lower falls back to this.
            if(inv.getAmountWithDiscount() > -1)
                invoiceValue = (float) inv.getAmountWithDiscount();
            else
                invoiceValue = inv.value.setScale(2, RoundingMode.HALF_UP).floatValue();

            // Every invoice adds to dailyValue whatever its payment type, so dailyValue exceeds
            // the six type totals combined when a code outside 1 to 6 appears.
            dailyValue += invoiceValue;

            // getPaymentType() picks the bucket: 1 orderValue, 2 cashValue, 3 monetaValue, 4
            // cardValue, 5 couponValue, 6 appValue. Any other code counts only in dailyValue.
            switch(inv.getPaymentType()) {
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
                default:
                    break;
            }
        }

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        mService.sendMessage(" ", "GBK");
        mService.sendMessage(" ", "GBK");

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        // Label index i of invoice_payment_type_array is printed beside the total for code i + 1,
        // so the array needs at least six entries. Only the first label goes through
        // getStringWithoutSpecialLatinLetters. Each label is padded or cut to 22 and the amount
        // takes the other 10.
        printText = AlignLeftWithPadding(HelperMethods.getStringWithoutSpecialLatinLetters(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[0]), 22);
        printText = printText + AlignRightWithPadding(df.format(orderValue), 10);
        mService.sendMessage(printText, "GBK");

        printText = AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[1], 22);
        printText = printText + AlignRightWithPadding(df.format(cashValue), 10);
        mService.sendMessage(printText, "GBK");

        printText = AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[2], 22);
        printText = printText + AlignRightWithPadding(df.format(monetaValue), 10);
        mService.sendMessage(printText, "GBK");

        printText = AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[3], 22);
        printText = printText + AlignRightWithPadding(df.format(cardValue), 10);
        mService.sendMessage(printText, "GBK");

        printText = AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[4], 22);
        printText = printText + AlignRightWithPadding(df.format(couponValue), 10);
        mService.sendMessage(printText, "GBK");

        printText = AlignLeftWithPadding(ctx.getResources().getStringArray(R.array.invoice_payment_type_array)[5], 22);
        printText = printText + AlignRightWithPadding(df.format(appValue), 10);
        mService.sendMessage(printText, "GBK");

        mService.sendMessage(" ", "GBK");

        // The grand total row prints dailyValue, the sum over every invoice in the list.
        printText = AlignLeftWithPadding(ctx.getResources().getString(R.string.printing_invoice_value_prepend_all), 22);
        printText = printText + AlignRightWithPadding(df.format(dailyValue), 10);
        mService.sendMessage(printText, "GBK");

        printText = "--------------------------------";
        mService.sendMessage(printText, "GBK");

        mService.sendMessage(" ", "GBK");

    }

    /**
     * Prints a shift summary from a ShiftRecord: issuer block, title, total and hired distance,
     * fare and extras sums, and trip count. It does not check mService; each line goes through
     * PrintLine, which drops it when there is no service, though the values are still computed.
     */
    public void PrintShiftReport(Context ctx, ShiftRecord sr, FiscalRegister fr){

        //Sender:
        String printText = fr.LegalEntityTitle;
        PrintLine(printText);
        printText = fr.LegalEntityAddress;
        PrintLine(printText);
        printText = fr.LegalEntityPost;
        PrintLine(printText);
        // A non-taxable issuer keeps the normal resource prefix here, with only the SI part left
        // out.
        String legalEntityTaxableEntityPrefix = "";
        if(fr.LegalEntityTaxableEntity) legalEntityTaxableEntityPrefix = "SI";
        printText = ctx.getResources().getString(R.string.printing_invoice_issuer_tax_number_prepend) + " " + legalEntityTaxableEntityPrefix + fr.LegalEntityVATNumber;
        PrintLine(printText);

        PrintLine(" ");

        //Shift report:
        printText = ctx.getResources().getString(R.string.printing_shift_report_title);
        PrintLine(printText);

        PrintLine(" ");

        //Distances:
        BigDecimal shift_total_dist = new BigDecimal(sr.totalDist);
        BigDecimal shift_hired_dist = new BigDecimal(sr.hiredDist);
        // The raw distance is divided by 10 to one decimal, half-up, so 1234 prints as 123.4 and 5
        // as 0.5. The following setScale(1) leaves that value unchanged.
        printText = ctx.getResources().getString(R.string.printing_shift_total_distance) + " " + shift_total_dist.divide(new BigDecimal(10), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).toPlainString() + " " + ctx.getResources().getString(R.string.invoice_distance_uom);
        PrintLine(printText);
        printText = ctx.getResources().getString(R.string.printing_shift_hired_distance) + " " + shift_hired_dist.divide(new BigDecimal(10), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).toPlainString() + " " + ctx.getResources().getString(R.string.invoice_distance_uom);
        PrintLine(printText);

        //Fare amount:
        BigDecimal shift_fare_amount = new BigDecimal(sr.fareAmount);
        // setScale(4) without a rounding mode throws ArithmeticException if the raw value has more
        // than four decimals. Dividing by 100 keeps scale 4, so 1550 becomes 15.5000 and prints as
        // 15.50 with the configured currency.
        shift_fare_amount = shift_fare_amount.setScale(4);
        shift_fare_amount = shift_fare_amount.divide(new BigDecimal(100), RoundingMode.HALF_UP);
        printText = ctx.getResources().getString(R.string.printing_shift_sum_fare) + " " + shift_fare_amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + NetCabSettings.getCurrency();
        PrintLine(printText);

        //Extras amount:
        BigDecimal shift_extras_amount = new BigDecimal(sr.extraCharges);
        // Extras follow the same steps as the fare, so 250 prints as 2.50.
        shift_extras_amount = shift_extras_amount.setScale(4);
        shift_extras_amount = shift_extras_amount.divide(new BigDecimal(100), RoundingMode.HALF_UP);
        printText = ctx.getResources().getString(R.string.printing_shift_sum_extras) + " " + shift_extras_amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + NetCabSettings.getCurrency();
        PrintLine(printText);

        //Total trips:
        String shift_total_trips = sr.tripsQty;
        // Integer.parseInt drops leading zeros, so "007" prints 7. Non-numeric or empty text
        // throws NumberFormatException, ending the report before the two trailing blank lines.
        printText = ctx.getResources().getString(R.string.printing_shift_total_trips) + " " + Integer.parseInt(shift_total_trips);
        PrintLine(printText);

        PrintLine(" ");
        PrintLine(" ");
    }

    /**
     * Sends one line with GBK encoding, or logs and drops it when there is no service;
     * PrintShiftReport and TestPrint depend on this per-line check.
     */
    private void PrintLine(String message){

        if(mService==null){
            log.debug("!!!PRINTING FAILED BECAUSE mService is NULL!!!");
            return;
        }

        mService.sendMessage(message, "GBK");
    }

    /**
     * The single-argument overload centres within the full 32-character width.
     */
    private static String AlignCenterWithPadding(String toPad) {
        return AlignCenterWithPadding(toPad, LINE_CHAR_COUNT);
    }

    private static String AlignCenterWithPadding(String toPad, int maxChars) {
        int charCount = maxChars - toPad.length();
        if(charCount > 0){
            int preSpaces = charCount / 2;
            int postSpaces = LINE_CHAR_COUNT - toPad.length() - preSpaces;

            for(int i = 0; i < postSpaces; i++){
                toPad += " ";
                if(i < preSpaces) toPad = " " + toPad;
            }
        }
        return toPad.substring(0, maxChars);
    }

    /**
     * The single-argument overload right-aligns within the full 32-character width.
     */
    private static String AlignRightWithPadding(String toPad) {
        return AlignRightWithPadding(toPad, LINE_CHAR_COUNT);
    }

    /**
     * Pads on the left to maxChars, so ("9.50", 6) gives "  9.50". Longer text is returned
     * whole.
     */
    private static String AlignRightWithPadding(String toPad, int maxChars) {
        int charCount = maxChars - toPad.length();
        if(charCount > 0){
            for(int i = 0; i < charCount; i++){
                toPad = " " + toPad;
            }
        }
        return toPad;
    }

    /**
     * The single-argument overload left-aligns within the full 32-character width.
     */
    private static String AlignLeftWithPadding(String toPad) {
        return AlignLeftWithPadding(toPad, LINE_CHAR_COUNT);
    }

    /**
     * Pads on the right to maxChars, then cuts to maxChars. ("Cena", 7) gives "Cena   ", and
     * ("Airport transfer", 11) gives "Airport tra".
     */
    private static String AlignLeftWithPadding(String toPad, int maxChars) {
        int charCount = maxChars - toPad.length();
        if(charCount > 0){
            for(int i = 0; i < charCount; i++){
                toPad = toPad + " ";
            }
        }
        return toPad.substring(0, maxChars);
    }

    /**
     * Prints the single line "Test" through PrintLine, so with no connection it only logs.
     */
    public void TestPrint(Context ctx) {
        PrintLine("Test");
    }
}

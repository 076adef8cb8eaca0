/*
 * Keeps fiscal invoices that could not be sent online in JSON files on external storage and sends
 * them to the server later. generateOfflineInvoice numbers a new invoice from the last
 * server-confirmed record plus any queued entries. saveInvoiceToStorage appends the invoice to one
 * of two queues chosen by paymentType. A background thread started by the three-argument
 * constructor periodically calls pushOfflineInvoicesToServer for both queues, and each entry is
 * sent through PushOfflineInvoiceTask, which removes it from its file on success. Every file is
 * read and rewritten whole through readDataFromFile and saveDataToFile, which must resolve the
 * same path.
 */
package android.taxi.fiscal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineFiscalHandler {

    private static final Logger logger = LoggerFactory.getLogger(OfflineFiscalHandler.class);

    private int refreshInterval;
    /**
     * Volatile so that the false written by stop on another thread is seen by the loop in start.
     */
    private volatile boolean isRunning;
    /**
     * Passed to each push task and on to NetCabService after a successful push; stays null with
     * the one-argument constructor.
     */
    private String androidId;

    private Context context;

    /**
     * File names under the storage directory: register identifiers, the two queues of unsent
     * entries, and the last server-confirmed invoice and order form. A paymentType of 1 or 5
     * selects the order-form files, and any other value selects the invoice files.
     */
    private static String FISCAL_REGISTER_DATA = "__fr";
    public static String FISCAL_OFFLINE_INVOICE_LIST = "__fr_inv_lst";
    public static String FISCAL_OFFLINE_ORDER_FORM_LIST = "__fr_ordfrm_lst";
    private static String FISCAL_LAST_SERVER_INVOICE = "__fr_lst_srv_inv";
    private static String FISCAL_LAST_SERVER_ORDER_FORM = "__fr_lst_srv_ordfrm";

    /**
     * Used both to write issueDateTimeString and to parse it back when pushing, so changing the
     * pattern breaks entries already on disk. Its seconds precision drops milliseconds on the
     * round trip.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

    /**
     * Guard so that a call made while a push is in progress returns false at once; it is cleared
     * in the finally block of pushOfflineInvoicesToServer.
     */
    private boolean isPushingInvoices = false;

    /**
     * The fields are assigned before start so that the push thread sees the interval and
     * androidId.
     */
    public OfflineFiscalHandler(String androidId, int refreshInterval, Context context) {
        this.androidId = androidId;
        this.refreshInterval = refreshInterval;
        this.context = context;
        start();
    }

    /**
     * Creates a handler with no push thread, for callers that only read or write the files;
     * androidId stays null and refreshInterval stays 0.
     */
    public OfflineFiscalHandler(Context context) {
        this.context = context;
    }

    /**
     * Each round sleeps refreshInterval milliseconds first, so the first push happens one interval
     * after construction. It then pushes the invoice queue followed by the order-form queue. An
     * interrupt is only logged, and the loop goes on while isRunning is true.
     */
    private void start() {
        isRunning = true;
        new Thread(() -> {
            while (isRunning) {
                try {
                    logger.debug("Pushing offline invoices to server in " + refreshInterval + "ms");

                    Thread.sleep(refreshInterval);

                    logger.debug("Pushing offline invoices after " + refreshInterval + "ms passed.");

                    pushOfflineInvoicesToServer(FISCAL_OFFLINE_INVOICE_LIST);
                    pushOfflineInvoicesToServer(FISCAL_OFFLINE_ORDER_FORM_LIST);
                } catch (InterruptedException e) {
                    logger.error("Exception occurred while pushing offline invoices periodically every " + refreshInterval + " ms", e);
                }
            }
        }).start();
    }

    /**
     * Only clears the flag; the thread finishes its current sleep and push round before it exits.
     */
    public void stop() {
        this.isRunning = false;
    }

    /**
     * Serialises inv into an entry of the form {"Invoice": {...}}, appends it to the queue file
     * chosen by paymentType and rewrites that file whole. Returns false if building the JSON
     * throws, otherwise the result of saveDataToFile.
     */
    public boolean saveInvoiceToStorage (Invoice inv, FiscalRegister reg) {
        String output = "";
        JSONArray offlineInvoiceList;

        try {

            //check if the received invoice is an order form or a normal invoice
            if (inv.paymentType == 1 || inv.paymentType == 5) {
                offlineInvoiceList = parseOfflineInvoiceListFromFile(FISCAL_OFFLINE_ORDER_FORM_LIST);
            }
            else {
                offlineInvoiceList = parseOfflineInvoiceListFromFile(FISCAL_OFFLINE_INVOICE_LIST);
            }

            // parseOfflineInvoiceListFromFile gives null for unparsable content, so the queue then
            // restarts as a new array holding only this entry, which replaces the file.
            if (offlineInvoiceList == null) {
                offlineInvoiceList = new JSONArray();
            }

            JSONObject invoice = new JSONObject();
            JSONObject invoiceObject = new JSONObject();

            invoiceObject.put("paymentType", inv.paymentType);

            invoiceObject.put("invoiceYear", inv.invoiceYear);

            // Stored as text in the sdf format; pushOfflineInvoicesToServer parses it back with
            // the same format.
            invoiceObject.put("issueDateTimeString", sdf.format(inv.issueDateTime.getTime()));

            invoiceObject.put("invoiceNumber", inv.invoiceNumber);
            invoiceObject.put("value", inv.value);
            invoiceObject.put("amount", inv.amount);
            invoiceObject.put("calculatedInvoiceNumber", inv.calculatedInvoiceNumber);
            invoiceObject.put("customerAddress", inv.customerAddress);
            invoiceObject.put("customerPost", inv.customerPost);
            invoiceObject.put("customerTitle", inv.customerTitle);
            invoiceObject.put("customerVATNumber", inv.customerVATNumber);
            invoiceObject.put("documentType", inv.documentType);
            invoiceObject.put("duplicateConsecutiveNumber", inv.duplicateConsecutiveNumber);
            invoiceObject.put("eor", inv.eor);
            invoiceObject.put("idInvoice", inv.idInvoice);

            JSONArray itemsArray = new JSONArray();
            for (int itemIndex = 0; itemIndex < inv.items.size(); itemIndex++) {
                InvoiceItem item = inv.items.get(itemIndex);
                // Null items are skipped, so the stored list can be shorter than inv.items.
                if (item == null) {
                    continue;
                }
                JSONObject itemObject = new JSONObject();
                itemObject.put("value", item.value);
                itemObject.put("amount", item.amount);
                itemObject.put("amountUnitOfMeasure", item.amountUnitOfMeasure);
                itemObject.put("invoiceItemType", item.invoiceItemType);
                itemObject.put("price", item.price);
                itemObject.put("priceUnitOfMeasure", item.priceUnitOfMeasure);
                itemObject.put("title", item.title);
                itemsArray.put(itemObject);
            }
            invoiceObject.put("items", itemsArray);
            invoiceObject.put("manualInsert", inv.manualInsert);
            invoiceObject.put("orderFormRemark", inv.orderFormRemark);
            invoiceObject.put("qrCodeString", inv.qrCodeString);
            invoiceObject.put("returnsAmount", inv.returnsAmount);
            JSONArray taxItemsArray = new JSONArray();
            for (int taxItemIndex = 0; taxItemIndex < inv.taxItems.size(); taxItemIndex++) {
                InvoiceTaxItem item = inv.taxItems.get(taxItemIndex);
                if (item == null) {
                    continue;
                }
                JSONObject taxItemObject = new JSONObject();
                taxItemObject.put("taxableAmount", item.taxableAmount);
                taxItemObject.put("taxAmount", item.taxAmount);
                taxItemObject.put("taxRate", item.taxRate);
                taxItemsArray.put(taxItemObject);
            }
            invoiceObject.put("taxItems", taxItemsArray);
            invoiceObject.put("zoi", inv.zoi);

            //append extra info about the fiscal register
            String fiscalRegisterData = readDataFromFile(FISCAL_REGISTER_DATA);
            // The identifiers written by saveRegisterDataToStorage are copied into every entry,
            // because the push needs them for each invoice. If that file is missing or malformed,
            // new JSONObject throws, the error is printed and the entry is saved without these
            // four fields. Reading such an entry later makes pushOfflineInvoicesToServer throw,
            // which ends that run.
            JSONObject fiscalRegisterJSON = null;
            try {
                fiscalRegisterJSON = new JSONObject(fiscalRegisterData);
                invoiceObject.put("IDLegalEntity", fiscalRegisterJSON.getInt("IDLegalEntity"));
                invoiceObject.put("IDBusinessPremise", fiscalRegisterJSON.getInt("IDBusinessPremise"));
                invoiceObject.put("IDRegister", fiscalRegisterJSON.getInt("IDRegister"));
                invoiceObject.put("OperatorVATNumber", fiscalRegisterJSON.getString("OperatorVATNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The wrapper key "Invoice" is what pushOfflineInvoicesToServer, deleteInvoiceFromFile
            // and generateOfflineInvoice read entries back through.
            invoice.put("Invoice", invoiceObject);
            offlineInvoiceList = offlineInvoiceList.put(invoice);
            output = offlineInvoiceList.toString();

            logDebug("saveInvoiceToStorage: \toutput "+output);
        } catch (Exception ex) {
            logError("Method: saveInvoiceToStorage(Invoice inv, FiscalRegister reg)", ex);
            return false;
        }

        //get the right files to write to
        if (inv.paymentType == 1 || inv.paymentType == 5) {
            // The list read above is written back in full, with append set to false, into the same
            // file it came from.
            return saveDataToFile(output, FISCAL_OFFLINE_ORDER_FORM_LIST, false);
        }

        return saveDataToFile(output, FISCAL_OFFLINE_INVOICE_LIST, false);
    }

    /**
     * Assigns idInvoice, invoiceNumber, invoiceYear and issueDateTime to inv without saving it.
     * The counters continue from the last server-confirmed record or from the newest queued entry,
     * whichever is ahead. Example: the server file holds idInvoice 41 and invoiceNumber 900 in the
     * current year, and the queue holds current-year entries with idInvoice 42 and 43, the latter
     * with number 902. The entry with 43 wins, giving idInvoice 44 and invoiceNumber 903. Returns
     * false on any exception.
     */
    public boolean generateOfflineInvoice(Invoice inv) {
        try {
            String lastServerInvoiceFile = "";
            String offlineInvoiceFile = "";
            JSONArray offlineInvoiceList = new JSONArray();

            if (inv.paymentType == 1 || inv.paymentType == 5) {
                lastServerInvoiceFile = readDataFromFile(FISCAL_LAST_SERVER_ORDER_FORM);
                offlineInvoiceFile = readDataFromFile(FISCAL_OFFLINE_ORDER_FORM_LIST);
            }
            else {
                lastServerInvoiceFile = readDataFromFile(FISCAL_LAST_SERVER_INVOICE);
                offlineInvoiceFile = readDataFromFile(FISCAL_OFFLINE_INVOICE_LIST);
            }

            // Parsed only when the file has content, so offlineInvoiceList stays an empty array
            // when there is no file; a malformed file yields null instead.
            if (offlineInvoiceFile.compareTo("") != 0) {
                if (inv.paymentType == 1 || inv.paymentType == 5) {
                    offlineInvoiceList = parseOfflineInvoiceListFromFile(FISCAL_OFFLINE_ORDER_FORM_LIST);
                }
                else {
                    offlineInvoiceList = parseOfflineInvoiceListFromFile(FISCAL_OFFLINE_INVOICE_LIST);
                }
            }

            logDebug("generateOfflineInvoice -- PARSED: \tlastServerInvoice "+lastServerInvoiceFile
                    + ",\tofflineInvoice " + (offlineInvoiceList != null ? offlineInvoiceList.toString() : "NULL"));

            Calendar currentLocalCal = Calendar.getInstance();
            // The device clock is shifted by the offset from Model, so both the issue time and the
            // year taken below follow that adjusted time.
            currentLocalCal.setTimeInMillis(currentLocalCal.getTimeInMillis() + Model.getFiscalLocalServerTimeDiffMillis());

            int lastInvoiceYear = currentLocalCal.get(Calendar.YEAR);
            int lastGeneratedIdInvoice = 0;
            int lastInvoiceNumber = 0;

            if (lastServerInvoiceFile.compareTo("") != 0) { //if there is a local last invoice
                JSONObject lastServerInvoiceJSON = new JSONObject(lastServerInvoiceFile);

                // idInvoice counts within one year, so a last server invoice from another year
                // makes the next id 1.
                if (lastServerInvoiceJSON.getInt("invoiceYear") == lastInvoiceYear) {
                    lastGeneratedIdInvoice = lastServerInvoiceJSON.getInt("idInvoice");
                }
                // Unlike idInvoice, invoiceNumber is never reset by year, so it keeps counting
                // across years.
                lastInvoiceNumber = lastServerInvoiceJSON.getInt("invoiceNumber");

                //check if there are any offline invoices available
                if (offlineInvoiceList != null) {
                    JSONObject maxOfflineInvoiceJSON = new JSONObject();
                    int maxIdInvoice = 0;

                    //get the offline invoice with the biggest IDInvoice, preferring the current year
                    for (int i = 0; i < offlineInvoiceList.length(); i++) {
                        JSONObject offlineInvoice = offlineInvoiceList.getJSONObject(i).getJSONObject("Invoice");
                        // The scan keeps the current-year entry with the highest idInvoice. It
                        // falls back to the highest id from other years only when no current-year
                        // entry has a positive id.
                        if (isNewerOfflineInvoice(offlineInvoice, maxOfflineInvoiceJSON, lastInvoiceYear)) {
                            maxOfflineInvoiceJSON = offlineInvoice;
                            maxIdInvoice = offlineInvoice.getInt("idInvoice");
                        }
                    }

                    //check if the max offline invoice has id bigger than the last server invoice
                    if (maxOfflineInvoiceJSON.optInt("idInvoice", 0) > lastGeneratedIdInvoice) {

                        // if fiscal year has changed, we reset idInvoice to 0
                        if (maxOfflineInvoiceJSON.getInt("invoiceYear") != lastInvoiceYear) {
                            // Reached only when the chosen entry is from another year, which
                            // happens only when no current-year entry was selected. The new id
                            // therefore restarts at 1, while invoiceNumber continues from that
                            // older entry.
                            lastGeneratedIdInvoice = 0;
                        } else {
                            lastGeneratedIdInvoice = maxOfflineInvoiceJSON.getInt("idInvoice");
                        }

                        lastInvoiceNumber = maxOfflineInvoiceJSON.getInt("invoiceNumber");
                    }
                }
            }
            //else there is no local last invoice
            else {
                //check if there are any offline invoices available
                if (offlineInvoiceList != null && offlineInvoiceList.length() > 0) {
                    // With no server record, the queue alone supplies the counters. If every entry
                    // has an idInvoice of 0 or less, none is selected and the object stays empty;
                    // getInt in the check below then throws and the method returns false.
                    JSONObject maxOfflineInvoiceJSON = new JSONObject();
                    int maxIdInvoice = 0;

                    //get the offline invoice with the biggest IDInvoice, preferring the current year
                    for (int i = 0; i < offlineInvoiceList.length(); i++) {
                        JSONObject offlineInvoice = offlineInvoiceList.getJSONObject(i).getJSONObject("Invoice");
                        if (isNewerOfflineInvoice(offlineInvoice, maxOfflineInvoiceJSON, lastInvoiceYear)) {
                            maxOfflineInvoiceJSON = offlineInvoice;
                            maxIdInvoice = offlineInvoice.getInt("idInvoice");
                        }
                    }

                    //check if the max offline invoice has id bigger than 0
                    if (maxOfflineInvoiceJSON.getInt("idInvoice") > 0) {

                        // if fiscal year has changed, we reset idInvoice to 0
                        if (maxOfflineInvoiceJSON.getInt("invoiceYear") != lastInvoiceYear) {
                            lastGeneratedIdInvoice = 0;
                        } else {
                            lastGeneratedIdInvoice = maxOfflineInvoiceJSON.getInt("idInvoice");
                        }

                        lastInvoiceNumber = maxOfflineInvoiceJSON.getInt("invoiceNumber");
                    }
                }
            }

            // With no server record and an empty queue, both counters are still 0, so the first
            // invoice gets idInvoice 1 and invoiceNumber 1.
            inv.idInvoice = lastGeneratedIdInvoice + 1;
            inv.invoiceNumber = lastInvoiceNumber + 1;
            inv.invoiceYear = lastInvoiceYear;
            inv.issueDateTime = currentLocalCal;

            logDebug("generateOfflineInvoice -- GENERATED: \tidInvoice "+inv.idInvoice
                    + ",\tinvoiceNumber " + inv.invoiceNumber
                    + ",\tinvoiceYear " + inv.invoiceYear
                    + ",\tissueDateTime " + sdf.format(inv.issueDateTime.getTime()));

            return true;
        } catch (Exception e) {
            logError("Method: generateOfflineInvoice(Invoice inv)", e);
        }

        return false;
    }

    /**
     * Keeps only idInvoice, invoiceNumber, issue time and year, overwriting the previous record
     * that generateOfflineInvoice numbers from. If building the JSON fails nothing is written and
     * false is returned.
     */
    public boolean saveLastServerInvoiceToStorage(Invoice inv) {
        String output = "";

        try {
            JSONObject lastServerInvoiceObject = new JSONObject();

            lastServerInvoiceObject.put("idInvoice", inv.idInvoice);
            lastServerInvoiceObject.put("invoiceNumber", inv.invoiceNumber);
            lastServerInvoiceObject.put("issueDateTimeString", sdf.format(inv.issueDateTime.getTime()));
            lastServerInvoiceObject.put("invoiceYear", inv.invoiceYear);

            output = lastServerInvoiceObject.toString();
        } catch (Exception ex) {
            logError("Method: saveLastServerInvoiceToStorage(Invoice inv)", ex);
            return false;
        }

        logDebug("saveLastServerInvoiceToStorage: \tpaymentType " + inv.paymentType + ",\toutput " + output);

        //get the right files to write to
        if (inv.paymentType == 1 || inv.paymentType == 5) {
            return saveDataToFile(output, FISCAL_LAST_SERVER_ORDER_FORM, false);
        }

        return saveDataToFile(output, FISCAL_LAST_SERVER_INVOICE, false);
    }

    /**
     * Sends the queued entries of fileName in file order, one at a time, awaiting each
     * PushOfflineInvoiceTask before reading the next entry. The first entry that is not accepted
     * ends the run, so later entries wait for the next round. Returns false only when a push is
     * already running or an exception occurs, such as a missing field or an unparsable date.
     * Otherwise it returns true, including after a failed send or when the file cannot be parsed.
     */
    public boolean pushOfflineInvoicesToServer(String fileName) {

        if (this.isPushingInvoices) {
            return false;
        }

        try {
            this.isPushingInvoices = true;

            JSONArray offlineInvoices = parseOfflineInvoiceListFromFile(fileName);
            JSONObject offlineInvoice = null;
            FiscalRegisterService frs = new FiscalRegisterService();
            // A single Invoice instance is reused for every entry, with its fields overwritten for
            // each one; the next entry is read only after the previous task has returned its
            // result.
            Invoice invoiceToPush = new Invoice();
            PushOfflineInvoiceTask pushOfflineInvoiceTask = null;
            boolean pushedInvoice = false;

            if (offlineInvoices != null) {
                logDebug("PushOfflineInvoiceTask: \tofflineInvoiceList size "+offlineInvoices.length());
                //get the offline invoices available
                for (int i = 0; i < offlineInvoices.length(); i++) {
                    JSONObject offlineInvoiceEntry = offlineInvoices.getJSONObject(i);
                    offlineInvoice = offlineInvoiceEntry.getJSONObject("Invoice");

                    invoiceToPush.paymentType = offlineInvoice.getInt("paymentType");
                    invoiceToPush.invoiceYear = offlineInvoice.getInt("invoiceYear");
                    String issueDateTimeString = offlineInvoice.getString("issueDateTimeString");
                    Calendar issueDateTimeCal = Calendar.getInstance();
                    // Parsed with sdf in the default time zone, the same zone used when the value
                    // was formatted.
                    issueDateTimeCal.setTime(sdf.parse(issueDateTimeString));
                    invoiceToPush.issueDateTime = issueDateTimeCal;
                    invoiceToPush.invoiceNumber = offlineInvoice.getInt("invoiceNumber");
                    // Amounts are read as text and converted to BigDecimal; getString also accepts
                    // numeric JSON values.
                    invoiceToPush.value = new BigDecimal(offlineInvoice.getString("value"));
                    invoiceToPush.amount = new BigDecimal(offlineInvoice.getString("amount"));
                    invoiceToPush.calculatedInvoiceNumber = offlineInvoice.getInt("calculatedInvoiceNumber");
                    // optString with a null default leaves customer fields that are absent from
                    // the entry as null.
                    invoiceToPush.customerAddress = offlineInvoice.optString("customerAddress", null);
                    invoiceToPush.customerPost = offlineInvoice.optString("customerPost", null);
                    invoiceToPush.customerTitle = offlineInvoice.optString("customerTitle", null);
                    invoiceToPush.customerVATNumber = offlineInvoice.optString("customerVATNumber", null);
                    invoiceToPush.documentType = offlineInvoice.getInt("documentType");
                    invoiceToPush.duplicateConsecutiveNumber = offlineInvoice.getInt("duplicateConsecutiveNumber");
                    invoiceToPush.idInvoice = offlineInvoice.getInt("idInvoice");

                    // getJSONArray throws when the key is missing, so an entry without items ends
                    // the run through the catch.
                    if (offlineInvoice.getJSONArray("items") != null) {
                        JSONArray itemList = offlineInvoice.getJSONArray("items");
                        JSONObject item = null;
                        ArrayList<InvoiceItem> invoiceItemList = new ArrayList<>();
                        InvoiceItem invitem;
                        for (int itemIndex = 0; itemIndex < itemList.length(); itemIndex++) {
                            item = itemList.getJSONObject(itemIndex);
                            if (item == null) {
                                continue;
                            }
                            invitem = new InvoiceItem();
                            invitem.value = new BigDecimal(item.getString("value"));
                            invitem.amount = new BigDecimal(item.getString("amount"));
                            invitem.amountUnitOfMeasure = item.getString("amountUnitOfMeasure");
                            invitem.invoiceItemType = item.getInt("invoiceItemType");
                            invitem.price = new BigDecimal(item.getString("price"));
                            invitem.priceUnitOfMeasure = item.getString("priceUnitOfMeasure");
                            invitem.title = item.getString("title");
                            invoiceItemList.add(invitem);
                        }
                        invoiceToPush.items = invoiceItemList;
                    }

                    invoiceToPush.manualInsert = offlineInvoice.getBoolean("manualInsert");
                    invoiceToPush.orderFormRemark = offlineInvoice.optString("orderFormRemark", null);
                    invoiceToPush.qrCodeString = offlineInvoice.getString("qrCodeString");
                    // An entry without returnsAmount is pushed with zero.
                    invoiceToPush.returnsAmount = new BigDecimal(offlineInvoice.optString("returnsAmount", "0"));
                    if (offlineInvoice.getJSONArray("taxItems") != null) {
                        JSONArray itemList = offlineInvoice.getJSONArray("taxItems");
                        JSONObject item = null;
                        ArrayList<InvoiceTaxItem> invoiceTaxItemList = new ArrayList<>();
                        InvoiceTaxItem invitem;
                        for (int itemIndex = 0; itemIndex < itemList.length(); itemIndex++) {
                            item = itemList.getJSONObject(itemIndex);
                            if (item == null) {
                                continue;
                            }
                            invitem = new InvoiceTaxItem();
                            invitem.taxableAmount = new BigDecimal(item.getString("taxableAmount"));
                            invitem.taxAmount = new BigDecimal(item.getString("taxAmount"));
                            invitem.taxRate = item.getString("taxRate");
                            invoiceTaxItemList.add(invitem);
                        }
                        invoiceToPush.taxItems = invoiceTaxItemList;
                    }
                    invoiceToPush.zoi = offlineInvoice.getString("zoi");
                    // The register identifiers come from the entry as it was queued, not from the
                    // current register file.
                    int IDLegalEntity = offlineInvoice.getInt("IDLegalEntity");
                    int IDBusinessPremise = offlineInvoice.getInt("IDBusinessPremise");
                    int IDRegister = offlineInvoice.getInt("IDRegister");
                    String OperatorVATNumber = offlineInvoice.getString("OperatorVATNumber");

                    logDebug("PushOfflineInvoiceTask: \tIDLegalEntity " + IDLegalEntity
                            + ",\tIDBusinessPremise " + IDBusinessPremise
                            + ",\tIDRegister " + IDRegister
                            + ",\tOperatorVATNumber " + OperatorVATNumber
                            + ",\tofflineInvoice " + offlineInvoiceEntry.toString());

                    //push to server a invoice
                    pushOfflineInvoiceTask = new PushOfflineInvoiceTask();
                    // The arguments are positional and must match the casts in doInBackground.
                    // get() blocks this thread until doInBackground finishes, while the entry is
                    // deleted later in onPostExecute on the main thread.
                    pushedInvoice = pushOfflineInvoiceTask.execute(invoiceToPush, IDLegalEntity, IDBusinessPremise, IDRegister, frs, offlineInvoiceEntry, fileName, OperatorVATNumber, androidId).get();

                    //check if the invoice was successfully pushed to the server
                    if (!pushedInvoice) {
                        // The entry was not accepted and stays in its file for the next round; the
                        // method still returns true.
                        return true;
                    }
                }

                return true;
            }
        } catch (Exception e) {
            logError("Method: pushOfflineInvoicesToServer(String fileName)", e);
            return false;
        } finally {
            // Clears the guard on every exit path, including the returns inside the loop.
            this.isPushingInvoices = false;
        }

        return true;
    }

    /**
     * Returns an empty array when readDataFromFile gives "", that is when the file is absent,
     * unreadable or empty. Returns null when the content is not a valid JSON array.
     */
    private JSONArray parseOfflineInvoiceListFromFile(String file) {

        try {
            String data = readDataFromFile(file);

            if (data.compareTo("") == 0) {
                data = "[]";
            }

            JSONArray offlineInvoiceList = new JSONArray(data);

            return offlineInvoiceList;
        } catch (Exception e) {
            logError("Method: parseOfflineInvoiceListFromFile(String fileName)", e);
        }

        return null;
    }

    /**
     * Writes to the app's external Documents directory on API levels above 28 when a context is
     * present, and otherwise to an AndroidTaxi folder at the external storage root. Returns false
     * only when an exception is thrown, for example when createNewFile fails because the folder
     * does not exist. An unmounted medium or an unwritable file returns true without writing
     * anything.
     */
    private boolean saveDataToFile(String outputData, String fileName, boolean appendFile) {
        boolean success = true;

        try {
            String state = Environment.getExternalStorageState();

            if(Environment.MEDIA_MOUNTED.compareTo(state)==0) {

                File outputFile;
                if (Build.VERSION.SDK_INT > 28 && this.context != null) {
                    outputFile = new File(this.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
                } else {
                    outputFile = new File(Environment.getExternalStorageDirectory()+"/AndroidTaxi", fileName);
                }

                if ((outputFile.exists() || outputFile.createNewFile()) && outputFile.canWrite()) {
                    try (FileWriter outFile = new FileWriter(outputFile, appendFile)) {
                        outFile.write(outputData);
                        outFile.flush();
                        outFile.close();
                    }
                }
            }
        } catch (Exception ex)
        {
            success = false;
            logError("Method: saveDataToFile(String outputData, String fileName, boolean appendFile)", ex);
        }

        return success;
    }

    /**
     * Resolves the path the same way saveDataToFile does, so the two must change together. Lines
     * are joined without separators, which fits the single-line JSON that toString produces.
     * Returns "" when storage is unmounted, the file is missing or unreadable, or reading throws.
     */
    private String readDataFromFile(String fileName) {
        String fileContent = "";

        try{
            String state = Environment.getExternalStorageState();

            if(Environment.MEDIA_MOUNTED.compareTo(state)==0) {

                File sdcard;
                if (Build.VERSION.SDK_INT > 28 && this.context != null) {
                    sdcard = new File(this.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
                } else {
                    sdcard = new File(Environment.getExternalStorageDirectory()+"/AndroidTaxi", fileName);
                }

                if (!sdcard.exists()) {
                    return "";
                }

                if (sdcard.canRead()){
                    try (BufferedReader br = new BufferedReader(new FileReader(sdcard))) {
                        StringBuilder outputData = new StringBuilder();
                        String line;

                        while ((line = br.readLine()) != null) {
                            outputData.append(line);
                        }

                        fileContent = outputData.toString();

                        br.close();
                    }
                }
            }

        } catch (Exception ex) {
            logError("Method: readDataFromFile(String fileName)", ex);
        }

        return fileContent;
    }

    /**
     * Re-reads the file at deletion time, so entries queued since the push began are kept. Matches
     * on idInvoice only and removes the first entry with that id; because idInvoice restarts each
     * year, entries from different years can share an id. The file is rewritten even when nothing
     * matched.
     */
    private void deleteInvoiceFromFile(JSONObject invoice, String fileName) {

        try {
            JSONArray fileData = parseOfflineInvoiceListFromFile(fileName);

            if (fileData != null) {

                for (int i = 0; i < fileData.length(); i++) {
                    JSONObject tmpInv = fileData.getJSONObject(i);

                    //delete the matching offline invoice
                    if(tmpInv.getJSONObject("Invoice").getInt("idInvoice")==invoice.getJSONObject("Invoice").getInt("idInvoice"))
                    {
                        logDebug("deleteInvoiceFromFile -- INVOICE DELETED: \tinvoice " + invoice.toString()
                                + ",\ttmpInv " + tmpInv.toString());
                        // Stops after the first match because fileData is now a new, shorter
                        // array, and continuing the loop would skip the element that moved into
                        // index i.
                        fileData = removeJsonObjectAtJsonArrayIndex(fileData, i);
                        break;
                    }
                }

                String output = fileData.toString();
                logDebug("deleteInvoiceFromFile -- OUTPUT: \toutput " + output);
                saveDataToFile(output, fileName, false);

            }

        } catch (Exception ex)
        {
            logError("Method: deleteInvoiceFromFile(String fileName, String invoice)", ex);
        }
    }

    /**
     * Stores the identifiers that saveInvoiceToStorage copies into each queued entry; if building
     * the JSON fails, the previous file is left in place.
     */
    public void saveRegisterDataToStorage(int idLegalEntity, int idBusinessPremise, int idRegister, String OperatorVATNumber) {

        JSONObject fiscalRegisterObject = null;
        String output = "";

        try {
            fiscalRegisterObject = new JSONObject();

            fiscalRegisterObject.put("IDLegalEntity", idLegalEntity);
            fiscalRegisterObject.put("IDBusinessPremise", idBusinessPremise);
            fiscalRegisterObject.put("IDRegister", idRegister);
            fiscalRegisterObject.put("OperatorVATNumber", OperatorVATNumber);

            output = fiscalRegisterObject.toString();
        } catch (Exception ex) {
            logError("Method: saveRegisterDataToStorage(int idLegalEntity, int idBusinessPremise, int idRegister)", ex);
            return;
        }

        saveDataToFile(output, FISCAL_REGISTER_DATA, false);
    }

    /**
     * Builds a copy without the element at index and leaves jsonArr unchanged. Example: [a, b, c]
     * with index 1 gives [a, c], and index 3 throws IndexOutOfBoundsException.
     */
    private JSONArray removeJsonObjectAtJsonArrayIndex(JSONArray jsonArr, int index) throws JSONException
    {
        // If the index is out of range (<0 || >length-1)
        if(index < 0 || index > jsonArr.length()-1)  throw new IndexOutOfBoundsException();

        // Create a new json array to hold the updated values, then copy each object except for the object to be removed
        JSONArray newJsonArr = new JSONArray();
        for(int i = 0, counter = 0, size = jsonArr.length(); i < size; i++, counter++) {
            // If the current counter is equal to index, then here is where we "remove" the value by not adding/putting it if i == index.
            if(i == index) continue;
            newJsonArr.put(jsonArr.get(counter));
        }
        // return new array
        return newJsonArr;
    }

    /**
     * Decides whether candidate replaces currentMax while scanning the queue. When exactly one of
     * the two is from currentYear, the candidate wins only if it is that one and its idInvoice is
     * positive; otherwise the higher idInvoice wins. An empty currentMax reads year 0 and id 0, so
     * the first entry with a positive id is taken. Example: a current-year max with id 5 keeps its
     * place against a candidate from an earlier year with id 90.
     */
    private boolean isNewerOfflineInvoice(JSONObject candidate, JSONObject currentMax, int currentYear) throws JSONException {
        int idInvoice = candidate.getInt("idInvoice");
        boolean candidateInYear = candidate.getInt("invoiceYear") == currentYear;
        if (candidateInYear != (currentMax.optInt("invoiceYear") == currentYear)) {
            return candidateInYear && idInvoice > 0;
        }
        return idInvoice > currentMax.optInt("idInvoice", 0);
    }

    private void logError(String methodDescription, Exception exception) {
        logger.error(methodDescription, exception);
    }

    private void logDebug(String message) {
        logger.debug(message);
    }

    /**
     * Sends one queued entry off the calling thread. The entry and its file name are kept in
     * fields so that onPostExecute can remove exactly that entry after a successful send.
     */
    private class PushOfflineInvoiceTask extends AsyncTask<Object, Void, Boolean> {

        JSONObject offlineInvoice;
        String fileName;
        String androidId;

        @Override
        protected Boolean doInBackground(Object... params) {
            Invoice invoiceToPush = (Invoice)params[0];
            int IDLegalEntity = (int)params[1];
            int IDBusinessPremise = (int)params[2];
            int IDRegister = (int)params[3];
            FiscalRegisterService frs = (FiscalRegisterService)params[4];
            offlineInvoice = (JSONObject)params[5];
            fileName = (String)params[6];
            String OperatorVATNumber = (String)params[7];
            androidId = (String)params[8];

            return frs.sendFROfflineInvoice(invoiceToPush, IDLegalEntity, IDBusinessPremise, IDRegister, OperatorVATNumber);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the main thread. On success the entry is removed from its queue file and
            // NetCabService.requestServerLastInvoices is called with androidId; on failure the
            // entry stays queued.
            if(result){

                logDebug("PushOfflineInvoiceTask -- onPostExecute \tofflineInvoice"+offlineInvoice.toString()
                        +",\tfileName "+fileName);

                deleteInvoiceFromFile(offlineInvoice, fileName);
                NetCabService.requestServerLastInvoices(androidId);
            }
        }
    }

}

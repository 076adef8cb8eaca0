/*
 * Exports the event log to a timestamped CSV file on external storage and imports such a CSV back
 * into the database, behind a settings screen reached through an optional PIN check. Export and
 * import each run as an AsyncTask subclass of a shared base Task, which opens a progress dialog
 * when its first progress update arrives and advances it by one per later update. Import uses the
 * same column order that export writes, so the two must change together. Export may first need a
 * runtime storage permission, whose grant callback starts the export.
 */
package at.hale.fiscalslovenia;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import at.hale.appcommon.Formatter;
import at.hale.fiscalslovenia.db.Admin;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Drivers;
import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.EventLog;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.db.TripType;
import at.hale.fiscalslovenia.db.TripTypes;
import at.hale.toolkit.Log;
import at.hale.toolkit.Trip;
import at.hale.toolkit.exceptions.IncompleteTripException;
import at.hale.toolkit.exceptions.InvalidTripDataException;
import at.hale.toolkit.exceptions.TripNotFoundException;

import com.netzarchitekten.tools.FileUtils;
import com.netzarchitekten.tools.NumberUtils;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends Activity {
  private static final int ASK_PERMISSION = 666;
  private static final int REQUEST_CSV = 333;

  /**
   * Opens the settings screen from any activity: when the admin needs authentication a PIN dialog
   * is shown and given this class as the target, otherwise the activity is started at once.
   */
  public static void gotoSettings(Activity callingActivity) {
    Admin admin = Metadata.getInstance(callingActivity).getAdmin();
    if (admin.needsAuthentication()) {
      PinDialogFragment pin =
        PinDialogFragment.newInstance(admin, SettingsActivity.class, false);
      FragmentManager fm = callingActivity.getFragmentManager();
      pin.show(fm, "PIN");
    } else {
      Intent i = new Intent(callingActivity, SettingsActivity.class);
      callingActivity.startActivity(i);
    }
  }

  private Application mApplication;

  /**
   * Below Android M storage permission is granted at install time. From M on, a missing permission
   * is requested and false is returned, so the caller must not export now;
   * onRequestPermissionsResult starts the export if the user grants it.
   */
  private boolean hasWritePermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
        ASK_PERMISSION);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled pickers and any other non-OK result are ignored.
    if (resultCode != Activity.RESULT_OK) return;
    if (requestCode == REQUEST_CSV) {
      try {
        // A system picker returns a content URI; the fallback FileChooserActivity instead returns
        // a File in the "output_file_object" extra, handled in the else branch.
        Uri uri = data.getData();
        if (uri != null)
          new InvoiceImporter().execute(getContentResolver().openInputStream(uri));
        else {
          Bundle extras = data.getExtras();
          File file = extras != null ? (File) extras.get("output_file_object") : null;
          if (file != null) new InvoiceImporter().execute(new FileInputStream(file));
        }
      } catch (FileNotFoundException e) {
        mApplication.toast(R.string.File_not_found_);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar ab = getActionBar();
    if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
    mApplication = (Application) getApplication();
    // The settings UI itself lives in SettingsFragment, which fills the whole content area.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
      .commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.settings, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.action_export:
        // Without permission this only triggers the request; the export then starts from
        // onRequestPermissionsResult.
        if (hasWritePermission()) new InvoiceExporter().execute();
        return true;
      case R.id.action_import:
        // Import adds an old event log to the current data, so the user must confirm in a warning
        // dialog before a file is picked.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
          .setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.Import_Eventlog)
          .setMessage(R.string.ATTENTION_Importing_an_old_event_log_will_)
          .setPositiveButton(R.string.Import, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
              intent.addCategory(Intent.CATEGORY_OPENABLE);
              // From KitKat on a broader text MIME type is requested; older versions ask for
              // text/csv only.
              intent.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "text/*" : "text/csv");
              try {
                startActivityForResult(intent, REQUEST_CSV);
              } catch (final ActivityNotFoundException e) {
                /* fall back to our own file chooser */
                Intent i = new Intent(SettingsActivity.this, FileChooserActivity.class);
                // The filter matches file names ending in .csv or .CSV.
                i.putExtra("input_regex_filter", ".*\\.csv|.*\\.CSV");
                startActivityForResult(i, REQUEST_CSV);
              }
            }
          }).setNegativeButton(android.R.string.no, null).show();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem action_import = menu.findItem(R.id.action_import);
    // Import is offered only to an admin for whom isGod is true.
    action_import.setVisible(Metadata.getInstance(this).getAdmin().isGod());
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {
    if (requestCode == ASK_PERMISSION) {
      // Only the first grant result is checked, since the request at hasWritePermission asks for a
      // single permission.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        new InvoiceExporter().execute();
      else
        mApplication.toast(R.string.You_need_to_allow_write_access_to_export_events_);
    } else
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Base for both background jobs; the input stream parameter is used only by the importer.
   * Subclasses do their work in doInBackground and finish with super.doInBackground, and a
   * non-null returned string is shown as a toast.
   */
  private abstract class Task extends AsyncTask<InputStream, Object, String> {
    final Context mContext = SettingsActivity.this;
    ProgressDialog mPd;

    @Override
    protected String doInBackground(InputStream... params) {
      // mPd is set on the UI thread by onProgressUpdate; if the dialog is visible, the worker
      // waits three seconds so the finished progress stays readable before onPostExecute dismisses
      // it.
      if (mPd != null && mPd.isShowing()) {
        try {
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          /* nop */
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(String err) {
      if (err != null) mApplication.toast(err);
      if (mPd != null && mPd.isShowing()) mPd.dismiss();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
      // A progress call with values opens the dialog: values[0] is the maximum, values[1] the
      // optional title and values[2] the optional message. A maximum of zero or less gives an
      // indeterminate dialog. A call with no values advances the bar by one.
      if (values != null && values.length > 0) {
        int max = (Integer) values[0];
        mPd = ProgressDialog.show(mContext, values.length > 1 ? (String) values[1] : null,
          values.length > 2 ? (String) values[2] : null, max > 0 ? false : true);
        mPd.setMax(max);
      } else if (mPd != null) mPd.incrementProgressBy(1);
    }
  }

  private class InvoiceExporter extends Task {
    @Override
    protected String doInBackground(InputStream... params) {
      EventLog el = EventLog.getInstance(mContext);
      // With no events nothing is written and the message is returned for the toast.
      int total = el.count();
      if (total < 1) return getString(R.string.There_are_no_events_to_export_yet_);
      String path = String.valueOf(Environment.getExternalStorageDirectory());
      CSVWriter csv = null;
      String eventlog = getString(R.string.Eventlog);
      File eventdir = new File(path + "/" + eventlog);
      // If a plain file already has the folder's name, "1" is appended until a free name or an
      // existing directory is found, e.g. Eventlog, then Eventlog1, then Eventlog11.
      while (eventdir.exists() && !eventdir.isDirectory())
        eventdir = new File(eventdir.toString() + "1");
      if (!eventdir.exists()) eventdir.mkdirs();
      // Hyphens replace the colons of the time part so the stamp is usable as a file name.
      String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US).format(new Date());
      String filename = String.format("%s/%s.csv", eventdir.toString(), stamp);
      try {
        csv = new CSVWriter(new FileWriter(filename), ',', '"', '"', "\n");
      } catch (IOException e) {
        return getString(R.string.Export_file_could_not_be_opened_,
          String.format("\"%s\"", filename));
      }
      // The maximum is the event count plus one; each event written below advances the bar by one.
      publishProgress(total + 1, getString(R.string.Export_Eventlog), getString(
        R.string.Export_eventlog_to_, String.format("\"%s\"", filename)));
      // The column order defines the file layout that InvoiceImporter reads by fixed index, so
      // both must change together.
      String[] header = new String[] { getString(R.string.Event_Timestamp),
        getString(R.string.Event_Type), getString(R.string.Driver_ID),
        getString(R.string.Driver_Name), getString(R.string.Invoice_ID),
        getString(R.string.Invoice_Timestamp), getString(R.string.Trip_Type),
        getString(R.string.Start), getString(R.string.End), getString(R.string.Odometer_Start),
        getString(R.string.Odometer_End), getString(R.string.Total_Revenue_over_Lifetime),
        getString(R.string.Fare), getString(R.string.Extras), getString(R.string.Tip),
        getString(R.string.VAT_Rate_in_Percent), "Netto", getString(R.string.r_VAT_contained),
        getString(R.string.Fixed_Price), getString(R.string.On_Credit),
        getString(R.string.Seat_Sensor_Activiated), getString(R.string.Tax_ID),
        getString(R.string.Driver_ID), getString(R.string.Driver_Tax_ID), getString(R.string.EOR),
        getString(R.string.ZOI), getString(R.string.Printed), getString(R.string.Manual),
        getString(R.string.Canceled_by), getString(R.string.Cancels),
        getString(R.string.Raw_Taximeter_Data) };
      csv.writeNext(header);
      for (Event e : el.getList()) {
        Driver driver = e.getDriver();
        Invoice inv = e.getInvoice();
        Trip trip = null;
        TripType type = null;
        // One cell per header column; columns an event lacks stay null, so events without an
        // invoice fill only columns 0 to 3.
        String[] row = new String[31];
        row[0] = Formatter.isoTimestamp(e.getTimestamp());
        row[1] = e.getType().name();
        row[2] = driver == null ? null : String.valueOf(driver.getId());
        row[3] = driver == null ? null : driver.getName();
        if (inv != null) {
          trip = inv.getTrip();
          type = inv.getType();
          row[4] = inv.getId();
          row[5] = inv.getTimestamp() == null ? null : Formatter.isoTimestamp(inv.getTimestamp());
          row[6] = type == null ? null : type.getName();
          row[7] = trip.getTimeStart() == null ? null : Formatter.isoTimestamp(
            trip.getTimeStart());
          row[8] = trip.getTimeEnd() == null ? null : Formatter.isoTimestamp(trip.getTimeEnd());
          row[9] = Formatter.decimal1(trip.getOdometerStart());
          row[10] = Formatter.decimal1(trip.getOdometerEnd());
          row[11] = Formatter.currency(trip.getTotalRevenue());
          row[12] = Formatter.currency(trip.getFare());
          row[13] = Formatter.currency(trip.getExtras());
          row[14] = inv.getTip() == null ? null : Formatter.currency(inv.getTip());
          // The stored rate is a fraction and is written as a percentage, e.g. 0.22 becomes 22.0;
          // the importer divides by 100 again.
          row[15] = Formatter.decimal1(inv.getVatRate() * 100);
          row[16] = Formatter.currency(inv.getNetTotal());
          row[17] = Formatter.currency(inv.getContainedVatAmount());
          row[18] = String.valueOf(trip.isFixedPrice());
          row[19] = String.valueOf(trip.isOnCredit());
          row[20] = String.valueOf(trip.isSeatSensorActivated());
          row[21] = String.valueOf(inv.getTaxId());
          row[22] = inv.getDriverId() == null ? null : String.valueOf(inv.getDriverId());
          row[23] = inv.getDriverTaxId() == null ? null : String.valueOf(inv.getDriverTaxId());
          row[24] = inv.getEor();
          row[25] = inv.getZoi();
          row[26] = inv.getPrinted() == null ? null : Formatter.isoTimestamp(inv.getPrinted());
          row[27] = inv.isManual() ? getString(R.string.yes) : null;
          row[28] = inv.getCanceledBy() == null ? null : inv.getCanceledBy().getId();
          row[29] = inv.getCancels() == null ? null : inv.getCancels().getId();
          // Each character of the raw taximeter data is cut to one byte and the bytes are written
          // as one hex number. For example characters 0x01 and 0xAB give bytes {0x01, 0xAB}, the
          // value 0x01AB and the text "1ab"; the leading zero is lost, and getRaw restores it by
          // padding odd lengths.
          if (trip.getRaw() != null) {
            byte[] raw = new byte[trip.getRaw().length()];
            for (int i = 0; i < trip.getRaw().length(); i++)
              raw[i] = (byte) trip.getRaw().charAt(i);
            row[30] = raw.length > 0 ? new BigInteger(raw).toString(16) : null;
          }
        }
        // The second argument writes cells without surrounding quotes.
        csv.writeNext(row, false);
        publishProgress();
      }
      FileUtils.close(csv);
      // Registering the file with the media scanner makes it visible to other apps.
      MediaScannerConnection.scanFile(mContext, new String[] { filename }, new String[] {
          "text/csv" }, null);
      return super.doInBackground(params);
    }
  }

  private class InvoiceImporter extends Task {
    /**
     * Parses the timestamps of an imported file; the trailing Z pattern expects a numeric zone
     * offset such as +0100.
     */
    private final SimpleDateFormat mIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
      Locale.US);
    private final String[] mTrues = { "true", "yes", "ja", "Ja" };

    /**
     * An unparseable or missing timestamp falls back to the current time instead of aborting the
     * import.
     */
    private long getEpoch(String t) {
      Date date;
      try {
        date = mIso.parse(t);
      } catch (ParseException e1) {
        date = new Date();
      }
      return date.getTime();
    }

    /**
     * Reverses the hex encoding of the exporter: an odd-length string gets a leading "0", then
     * each pair of hex digits becomes one character, e.g. "1ab" becomes "01ab" and then the
     * characters 0x01 and 0xAB.
     */
    private String getRaw(String hex) {
      int len = hex.length();
      String r = hex;
      if (len % 2 != 0) {
        r = "0" + hex;
        len++;
      }
      char[] raw = new char[len / 2];
      for (int i = 0; i < len; i += 2)
        raw[i / 2] = (char) ((Character.digit(r.charAt(i), 16) << 4)
          + Character.digit(r.charAt(i + 1), 16));
      return new String(raw);
    }

    /**
     * Re-reads the trip number from the decoded raw data; if the data cannot be parsed as a trip,
     * the error is logged and 0 is stored.
     */
    private int getTripNumber(String raw) {
      try {
        return new Trip(raw).getNumber();
      } catch (TripNotFoundException | IncompleteTripException | InvalidTripDataException e) {
        Log.e(e);
      }
      return 0;
    }

    /**
     * Returns 1 or 0 for the integer flag columns; the comparison ignores case, so "YES" or "JA"
     * also count, and empty text counts as false.
     */
    private int isTrue(String s) {
      if (TextUtils.isEmpty(s)) return 0;
      for (String t : mTrues)
        if (t.toUpperCase(Locale.US).equals(s.toUpperCase(Locale.US))) return 1;
      return 0;
    }

    @Override
    protected String doInBackground(InputStream... params) {
      EventLog el = EventLog.getInstance(mContext);
      Drivers drivers = Drivers.getInstance(mContext);
      TripTypes tripTypes = TripTypes.getInstance(mContext);
      Invoices invoices = Invoices.getInstance(mContext);
      CSVReader reader = null;
      try {
        reader = new CSVReader(new InputStreamReader(params[0], "UTF-8"));
        // The whole file is read into memory first so the dialog maximum can be set to the row
        // count, which includes the header row.
        List<String[]> data = reader.readAll();
        boolean isFirst = true;
        publishProgress(data.size(), getString(R.string.Import_Eventlog));
        for (String[] row : data) {
          // The first row holds the column headers and is skipped.
          if (isFirst) {
            isFirst = false;
            continue;
          }
          ContentValues cv = new ContentValues();
          // The driver id from column 2 and the driver tax id from column 23 are used both for the
          // driver record and for the invoice and event rows.
          Long did = NumberUtils.parse(row[2], (Long) null);
          Integer tid = NumberUtils.parse(row[23], (Integer) null);
          if (did != null) {
            Driver d = drivers.get(did);
            // An unknown driver is created with the id and name from the file and the fixed PIN
            // "1"; a known driver keeps its data and only gains a tax id if it has none.
            if (d == null) {
              cv.put(BaseColumns._ID, did);
              cv.put("name", row[3]);
              cv.put("pin", "1");
              cv.put("tax_id", tid);
              drivers.insert(cv);
            } else if (tid != null && d.getTaxId() == null) d.setTaxId(tid).save();
          }
          String invId = row[4];
          if (!TextUtils.isEmpty(invId)) {
            // Trip types are matched by the name in column 6, and a missing type is created so the
            // invoice can refer to its id.
            TripType type = tripTypes.get(row[6]);
            if (type == null) {
              type = new TripType(tripTypes, null, row[6]);
              type.save();
            }
            cv.clear();
            cv.put(BaseColumns._ID, invId);
            cv.put("timestamp", getEpoch(row[5]));
            cv.put("type", type.getId());
            cv.put("time_start", getEpoch(row[7]));
            cv.put("time_end", getEpoch(row[8]));
            cv.put("odometer_start", Formatter
              .parseValueWithUnknownDecimalSeparatorType(row[9]));
            cv.put("odometer_end", Formatter
              .parseValueWithUnknownDecimalSeparatorType(row[10]));
            cv.put("total_revenue", Formatter
              .parseValueWithUnknownDecimalSeparatorType(row[11]));
            cv.put("fare", Formatter.parseValueWithUnknownDecimalSeparatorType(row[12]));
            cv.put("extras", Formatter
              .parseValueWithUnknownDecimalSeparatorType(row[13]));
            // A tip of zero is stored as null, matching the exporter, which writes an empty cell
            // when an invoice has no tip.
            double tip = Formatter.parseValueWithUnknownDecimalSeparatorType(row[14]);
            cv.put("tip", tip != 0 ? tip : null);
            // Converts the percentage back to a fraction, e.g. 22.0 becomes 0.22. Columns 16, 17
            // and 22 are not read.
            cv.put("vat_rate", Formatter
              .parseValueWithUnknownDecimalSeparatorType(row[15]) / 100);
            cv.put("fixed_price", isTrue(row[18]));
            cv.put("on_credit", isTrue(row[19]));
            cv.put("seat_sensor", isTrue(row[20]));
            cv.put("tax_id", row[21]);
            cv.put("driver_id", did);
            cv.put("driver_tax_id", tid);
            cv.put("eor", row[24]);
            cv.put("zoi", row[25]);
            cv.put("printed", TextUtils.isEmpty(row[26]) ? null : getEpoch(row[26]));
            cv.put("manual", isTrue(row[27]));
            cv.put("canceled_by", row[28]);
            cv.put("cancels", row[29]);
            String raw = getRaw(row[30]);
            cv.put("raw", raw);
            cv.put("number", getTripNumber(raw));
            invoices.insert(cv);
          } else
            invId = null;
          // Every data row also becomes one event, linked to its invoice only if column 4 held an
          // invoice id; the event's time goes into the time_start column.
          cv.clear();
          cv.put("time_start", getEpoch(row[0]));
          cv.put("type", row[1]);
          cv.put("driver_id", did);
          cv.put("invoice_id", invId);
          el.insert(cv);
          publishProgress();
        }
      } catch (UnsupportedEncodingException e1) {
        /* UTF-8 is always available */
      } catch (IOException e2) {
        // A read failure ends the import with this message as the toast; rows inserted before it
        // remain.
        return getString(R.string.Read_error_);
      } finally {
        // The reader is closed on success and on failure alike.
        if (reader != null) FileUtils.close(reader);
      }
      return super.doInBackground(params);
    }
  }
}

/*
 * Main screen for a logged-in driver, showing the name, cab ID, taximeter status and the last trip
 * in an InvoiceFragment. Taximeter status arrives through onEvent(TaxiStatusEvent), and Bluetooth
 * changes arrive through setConnectionStatus. Both go through setTaxiStatus, which updates the
 * status text and the amount highlight. mManual, meaning no taximeter, decides whether invoices
 * come from events and status changes or are left alone. onStart re-reads it and replaces the
 * fragment when it has changed. onCreate leaves through exit when no driver is logged in.
 */
package at.hale.fiscalslovenia;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import at.hale.appcommon.Bluetooth;
import at.hale.appcommon.ConnectionObserverActivity;
import at.hale.appcommon.event.FetchTaxiStatusEvent;
import at.hale.appcommon.event.TaxiStatusEvent;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Invoice;
import at.hale.fiscalslovenia.db.Invoices;
import at.hale.fiscalslovenia.events.InvoiceEvent;
import at.hale.toolkit.HaleDevice;

import com.netzarchitekten.tools.ViewHelper;

public class MainActivity extends ConnectionObserverActivity implements View.OnClickListener {
    private static final String INVOICE_TAG = "invoice";

    private boolean mManual = false; // no taximeter available
    private HaleDevice.Status mStatus; // current status
    private Integer mNormalTextColor; // saved default textcolor of tripAmountTv
    private Metadata mMetadata;
    private Driver mDriver; // logged in driver
    private InvoiceFragment mInvoiceFragment;
    private TextView mTaxiStatusTv; // cached reference to taximeter status tv

    /**
     * With gotoLogout, LogoutActivity opens and this activity stays. Otherwise the driver is
     * logged out at once, the driver list opens and this activity finishes.
     */
    private void exit(boolean gotoLogout) {
        if (gotoLogout) {
            Intent intent = new Intent(this, LogoutActivity.class);
            startActivity(intent);
        } else {
            mMetadata.logout();
            startActivity(new Intent(MainActivity.this, DriversActivity.class));
            finish();
        }
    }

    /**
     * Highlights the amount if the taxi is for hire or its status is unknown and there is a current invoice.
     */
    private void highlightAmount() {
        // For example, a HIRED status, or no current invoice, takes the normal branch.
        if (mInvoiceFragment.invoice != null && (mStatus == HaleDevice.Status.FOR_HIRE || mStatus == HaleDevice.Status.UNKNOWN)) {
            // The default color is captured only once, so a later red highlight is never saved as
            // the normal color.
            if (mNormalTextColor==null) {
                mNormalTextColor = mInvoiceFragment.tripAmountTv.getCurrentTextColor();
            }
            mInvoiceFragment.tripAmountTv.setTextColor(mResources.getColor(R.color.red));
            mInvoiceFragment.tripAmountTv.setTypeface(null, Typeface.BOLD);
        } else {
            // If no highlight ever happened, nothing was saved and the text color is left as it
            // is.
            if (mNormalTextColor!=null) {
                mInvoiceFragment.tripAmountTv.setTextColor(mNormalTextColor);
            }
            mInvoiceFragment.tripAmountTv.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void setTaxiStatus(HaleDevice.Status status) {
        mStatus = status;

        int text;
        int color;
        // HIRED and STOPPED clear the shown invoice in automatic mode. The default branch covers
        // UNKNOWN and any other value with a red question mark.
        switch (status) {
            case FOR_HIRE: {
                text = R.string.for_hire;
                color = mResources.getColor(R.color.green);
                break;
            }
            case HIRED: {
                text = R.string.hired;
                color = mResources.getColor(R.color.orange);
                // only automatic; reset invoice
                if (!mManual) {
                    mInvoiceFragment.setInvoice(null);
                }
                break;
            }
            case STOPPED: {
                text = R.string.stopped;
                color = mResources.getColor(R.color.red);
                // only automatic; reset invoice
                if (!mManual) {
                    mInvoiceFragment.setInvoice(null);
                }
                break;
            }
            default: {
                text = R.string._question_mark_;
                color = mResources.getColor(R.color.red);
            }
        }

        mTaxiStatusTv.setText(text);
        mTaxiStatusTv.setTextColor(color);

        // Called after mStatus is updated because highlightAmount reads it.
        highlightAmount();
    }

    @Override
    protected String getTpdMac() {
        // Yields null while mMetadata has not been assigned yet.
        return mMetadata !=null ? mMetadata.getTpdMac() : null;
    }

    @Override
    protected void gotoSettings() {
        SettingsActivity.gotoSettings(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and mMetadata are set before super.onCreate so both are in place when the base
        // class's creation runs.
        setContentView(R.layout.activity_main);

        mMetadata = Metadata.getInstance(this);

        super.onCreate(savedInstanceState);

        mManual = ! mMetadata.isTaximeterAvailable();

        // no driver logged in
        mDriver = mMetadata.getLogin();
        if (mDriver ==null) {
            exit(false);
            return;
        }
        TextView tvDriver = (TextView) findViewById(R.id.driver_name);
        tvDriver.setText(mDriver.getName());
        TextView tvCab = (TextView) findViewById(R.id.cab_id);
        tvCab.setText(getString(R.string.Cab_ID_,  mMetadata.getCabId()));
        mTaxiStatusTv = (TextView) findViewById(R.id.taxi_status);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft;

        // check if InvoiceFragment is attached
        mInvoiceFragment = (InvoiceFragment) fm.findFragmentByTag(INVOICE_TAG);
        // After recreation the fragment is found again by its tag and reattached; otherwise a new
        // last-trip fragment is added.
        if (mInvoiceFragment ==null) {
            mInvoiceFragment = InvoiceFragment.newInstance(InvoiceFragment.STYLE_LAST_TRIP);
            ft = fm.beginTransaction().add(R.id.main_bottom_container, mInvoiceFragment, INVOICE_TAG);
        } else {
            ft = fm.beginTransaction().attach(mInvoiceFragment);
        }
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onEvent(TaxiStatusEvent event) {
        setTaxiStatus(event.status);
    }

    public void onEvent(InvoiceEvent event) {
        // In manual mode, invoice events do not change the shown invoice.
        if (!mManual) {
            mInvoiceFragment.setInvoice(event.invoice);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout: {
                exit(true);
                return true;
            }

            case R.id.action_settings: {
                gotoSettings();
                return true;
            }

            case R.id.action_journal: {
                startActivity(new Intent(MainActivity.this, JournalActivity.class));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // update UI
        if (mManual) {
            ViewHelper.hide(new View[] { mTaxiStatusTv });
        } else {
            // In automatic mode, each resume reloads this driver's last invoice from Invoices.
            Invoice invoice = Invoices.getInstance(this).getLast(mDriver);
            mInvoiceFragment.setInvoice(invoice);
            ViewHelper.show(new View[] { mTaxiStatusTv });
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clicks on the fragment's title go to onClick, which forwards them to the base class.
        mInvoiceFragment.invoiceTitleTv.setOnClickListener(this);

        // make sure we display the right invoice fragment if the taximeter
        // availability changes while MainActivity is running in the
        // background
        boolean manual = ! mMetadata.isTaximeterAvailable();
        // A newly created fragment replaces the old one under the same tag, so onCreate's lookup
        // by tag still finds it.
        if (manual != mManual) {
            mInvoiceFragment = InvoiceFragment.newInstance(InvoiceFragment.STYLE_LAST_TRIP);
            getFragmentManager().beginTransaction().replace(R.id.main_bottom_container, mInvoiceFragment, INVOICE_TAG).commit();
        }
        mManual = manual;
    }

    @Override
    protected Bluetooth.Status setConnectionStatus(Bluetooth.Status status) {
        Bluetooth.Status result = super.setConnectionStatus(status);

        // taxi status is unknown without a connection
        if (result!= Bluetooth.Status.CONNECTED) {
            // Any result other than CONNECTED marks the status as unknown, which also highlights
            // the amount if an invoice is shown.
            setTaxiStatus(HaleDevice.Status.UNKNOWN);
        } else {
            // Once connected, the current status is requested on the event bus; the answer arrives
            // as a TaxiStatusEvent in onEvent.
            mEb.post(new FetchTaxiStatusEvent());
        }

        return result;
    }
}

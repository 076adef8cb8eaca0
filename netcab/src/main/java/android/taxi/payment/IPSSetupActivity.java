/*
 * Lets the driver store a PIN for the IPS payment app and, when settings allow, download and
 * install that app. onCreate applies the theme, wires the buttons, restores the saved PIN and
 * checks whether the app is already installed. A download runs through the process-wide default
 * Fetch instance. enqueueDownload registers this activity as observer, and onChanged forwards each
 * update to updateViews. updateViews hands the file to the APK installer on completion and calls
 * setProgressView for the progress bar and text. The observer is detached in onPause and
 * reattached in onResume, and the request field ties those calls to the current download.
 */
package android.taxi.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.taxi.R;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.FetchObserver;
import com.tonyodev.fetch2core.Reason;

import java.io.File;

public class IPSSetupActivity extends AppCompatActivity implements FetchObserver<Download>
{
    private final static String TAG = IPSSetupActivity.class.getName();
    private EditText ipsSetupPinCodeEditText;
    private Button ipsSetupSavePinCodeButton;
    private Fetch fetch;
    /**
     * Current download request; it is replaced by the enqueued version on success, so its id can
     * be matched against observer updates and used to detach and reattach the observer.
     */
    private Request request;
    private Button ipsSetupDownloadButton;
    private TextView ipsSetupDownloadProgressText;
    private LinearProgressIndicator ipsSetupDownloadProgressIndicator;
    private TextView IPSSetupAppName;
    private SharedPreferences preferences;
    private TextInputLayout ipsSetupPinCodeTextInputLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout. An extra value of 1
        // selects the night theme; any other value, or a missing extra (default 0), selects the
        // light one.
        if (getIntent().getIntExtra("selectedTheme", 0) == 1)
        {
            setTheme(R.style.Theme_Night_SmallButtons);
        }
        else
        {
            setTheme(R.style.Theme_Light_SmallButtons);
        }
        setContentView(R.layout.activity_ipssetup2);

        preferences = getSharedPreferences("IPSLoginData", Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.ipsSetupToolbar);
        toolbar.setTitle(R.string.ips_activity_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        initializeFetch();
        IPSSetupAppName = findViewById(R.id.IPSSetupAppName);
        ipsSetupDownloadProgressText = findViewById(R.id.ipsSetupDownloadProgressText);
        ipsSetupDownloadProgressIndicator = findViewById(R.id.ipsSetupDownloadProgressIndicator);
        ipsSetupDownloadButton = findViewById(R.id.ipsSetupDownloadButton);
        if (ipsSetupDownloadButton != null)
        {
            if (NetCabSettings.ipsPaymentAppCanBeDownloaded())
            {
                ipsSetupDownloadButton.setVisibility(View.VISIBLE);
                // Disabling the button prevents a second enqueue while one is in flight; the error
                // paths further down re-enable it.
                ipsSetupDownloadButton.setOnClickListener(view -> {
                    ipsSetupDownloadButton.setEnabled(false);
                    enqueueDownload();
                });
            }
            else
            {
                ipsSetupDownloadButton.setVisibility(View.GONE);
            }
        }
        ipsSetupSavePinCodeButton = findViewById(R.id.ipsSetupSavePinCodeButton);
        ipsSetupSavePinCodeButton.setOnClickListener(view -> savePinCode());

        ipsSetupPinCodeTextInputLayout = findViewById(R.id.ipsSetupPinCodeTextInputLayout);
        ipsSetupPinCodeEditText = findViewById(R.id.ipsSetupPinCodeEditText);
        // Runs after the PIN field has been looked up, since it writes the stored PIN into that
        // field.
        getSavedPinCode();

        // Runs after the progress views and download button have been found, since it updates all
        // three.
        checkIfIpsAppIsAlreadyInstalled();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void initializeFetch()
    {
        // The default configuration is set only once per process; later activities reuse the
        // existing default instance, with up to three concurrent downloads and retry when the
        // network returns.
        if (Fetch.Impl.getDefaultFetchConfiguration() == null)
        {
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                    .enableRetryOnNetworkGain(true)
                    .setDownloadConcurrentLimit(3)
                    .setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL))
                    .build();

            Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
        }
        fetch = Fetch.Impl.getDefaultInstance();
    }

    private void checkIfIpsAppIsAlreadyInstalled()
    {
        // When the app's package is present, the screen shows it as installed at 100% and disables
        // the download button.
        if (HelperMethods.isPackageInstalled(NetCabSettings.getIpsPaymentAppId(), getPackageManager()))
        {
            ipsSetupDownloadProgressText.setText(R.string.app_is_already_installed);
            ipsSetupDownloadProgressIndicator.setProgress(100);
            ipsSetupDownloadButton.setEnabled(false);
        }
    }

    private void savePinCode()
    {
        if (preferences == null)
        {
            preferences = getSharedPreferences("IPSLoginData", Context.MODE_PRIVATE);
        }
        // Only a non-empty entry is saved and confirmed; an empty field does nothing and keeps the
        // previously stored PIN.
        if (ipsSetupPinCodeEditText.getText().toString() != null && !ipsSetupPinCodeEditText.getText().toString().equals(""))
        {
            // apply() updates the preferences in memory at once and writes to disk asynchronously,
            // so the confirmation dialog does not wait for the disk write.
            preferences.edit().putString("IPSDriverPinCode", ipsSetupPinCodeEditText.getText().toString()).apply();
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pin_code)
                    .setMessage(R.string.pin_code_successfully_saved)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> HelperMethods.hideKeyboard(this)).create();
            alertDialog.show();
        }
    }

    private void getSavedPinCode()
    {
        if (preferences == null)
        {
            preferences = getSharedPreferences("IPSLoginData", Context.MODE_PRIVATE);
        }
        String ipsPinCode = preferences.getString("IPSDriverPinCode", "");
        if (!ipsPinCode.equals(""))
        {
            ipsSetupPinCodeEditText.setText(ipsPinCode);
            // The cursor goes to the end of the restored PIN so that typing appends to it.
            ipsSetupPinCodeEditText.setSelection(ipsSetupPinCodeEditText.getText().length());
        }
    }

    /**
     * Fetch observer callback for the download this activity is attached to; every change is
     * passed on to updateViews.
     */
    @Override
    public void onChanged(@NonNull Download download, @NonNull Reason reason)
    {
        updateViews(download, reason);
    }

    private void enqueueDownload()
    {
        if (fetch == null)
        {
            initializeFetch();
        }

        // The file name on disk comes from the URL's last segment, so the APK is stored as
        // IPSInstantPlacanje.apk in the app-specific Downloads directory.
        String url = "http://" + NetCabSettings.getUpdateHost() + "/" + "IPSInstantPlacanje.apk";
        String filePath = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + Uri.parse(url).getLastPathSegment();

        request = new Request(url, filePath);
        // The observer is attached before enqueuing, so updates for this request reach onChanged
        // from the start. On failure the error is logged and the button becomes usable again.
        fetch.attachFetchObserversForDownload(request.getId(), this)
                .enqueue(request, updatedRequest -> request = updatedRequest, error -> {
                    Log.d(TAG, "call: " + error.toString());
                    ipsSetupDownloadButton.setEnabled(true);
                });
    }

    private void updateViews(@NonNull Download download, @NonNull Reason reason)
    {
        // Updates for any other download are ignored by comparing ids with the current request.
        if (request.getId() == download.getId())
        {
            if (reason == Reason.DOWNLOAD_COMPLETED)
            {
                // On completion the downloaded file is handed to the installer before the progress
                // views are refreshed.
                HelperMethods.installApk(this, new File(download.getFile()));
            }
            setProgressView(download.getStatus(), download.getProgress());
            // Any download error re-enables the button so the driver can start another attempt.
            if (download.getError() != Error.NONE)
            {
                Log.d(TAG, "updateViews: " + download.getError().toString());
                ipsSetupDownloadButton.setEnabled(true);
            }
        }
    }

    private void setProgressView(@NonNull final Status status, final int progress)
    {
        switch (status)
        {
            case QUEUED:
                Log.d(TAG, "setProgressView: QUEUED");
                ipsSetupDownloadProgressText.setText(R.string.starting_download);
                ipsSetupDownloadProgressIndicator.setProgress(0);
                break;
            case DOWNLOADING:
                Log.d(TAG, "setProgressView: DOWNLOADING");
                ipsSetupDownloadProgressIndicator.setProgress(progress);
                // The localized format string receives the percentage, and a '%' is appended after
                // it. For example, progress 42 fills the placeholder with 42 and the text then
                // ends in "%".
                String progressString = String.format(getString(R.string.download_in_progress_with_percentage), progress) + "%";
                ipsSetupDownloadProgressText.setText(progressString);
                break;
            case COMPLETED:
                Log.d(TAG, "setProgressView: COMPLETED");
                ipsSetupDownloadProgressIndicator.setProgress(progress);
                Log.d(TAG, "setProgressView: " + progress);
                ipsSetupDownloadProgressText.setText(R.string.download_complete);
                // Only a full download rechecks installation; that check changes the views only if
                // the package is already present.
                if (progress == 100)
                {
                    checkIfIpsAppIsAlreadyInstalled();
                }
                break;
            case ADDED:
                Log.d(TAG, "setProgressView: ADDED");
                break;
            // Any other status, such as a failed, cancelled or paused download, re-enables the
            // button so another attempt can start.
            default:
                Log.d(TAG, "setProgressView: " + status);
                ipsSetupDownloadButton.setEnabled(true);
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The observer is detached while paused so updates stop touching the views; onResume
        // reattaches it for the same request id.
        if (fetch != null)
        {
            if (request != null)
            {
                fetch.removeFetchObserversForDownload(request.getId(), this);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (fetch != null)
        {
            if (request != null)
            {
                fetch.attachFetchObserversForDownload(request.getId(), this);
            }
        }
        // Rechecked on every resume, so an install finished in the system installer while this
        // screen was paused is reflected.
        checkIfIpsAppIsAlreadyInstalled();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (fetch != null)
        {
            // Closes the default Fetch instance this activity obtained in initializeFetch.
            fetch.close();
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return super.onSupportNavigateUp();
    }
}

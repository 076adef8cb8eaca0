/*
 * Shows a ride's target id and polls a payment-status service until it reports success, then lets
 * the user close the dialog. The constructor builds the base dialog, lays out the views in
 * onCreate() and starts a Handler loop. Every five seconds the runnable fires a background status
 * request. The request's callback only sets the shared paymentSuccessful flag, and the next run of
 * the runnable turns that flag into the success screen. Any dismissal stops the loop, and the
 * close buttons also report the flag to the caller.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.taxi.R;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.CheckTaxiBlokPaymentStatus;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

public class TaxiBlokRideIdDialog extends TaxiDialog {
    private Context mCtx;
    View view;
    private int mSelectedTheme;
    Activity activity;
    private int idTarget;
    private int idAppUser;
    private TaxiBlokDialogInterface taxiBlokDialogInterface;
    private TextView tvTaxiBlokIdTargetId;
    private ImageView ivTaxiBlokPaymentComplete;
    private ImageView ivTaxiBlokPaymentNotComplete;
    private TextView tvTaxiBlokPaymentStatus;
    private ProgressBar pbTaxiBlokPayment;
    /**
     * Set by the status callback, then read by the runnable on its next run and by the close
     * listener.
     */
    private boolean paymentSuccessful = false;
    /**
     * Created on the thread that runs onCreate(), so the runnable and its view updates run on that
     * thread's looper.
     */
    private Handler taxiBlokPaymentCheckHandler;
    ImageButton btnClose;
    private Button btnCloseTaxiBlokRideID;

    /**
     * The base constructor shows the dialog only outside a ride or for allowed types. The show()
     * at the end displays it anyway, and the override skips it if a TaxiBlokDialog is already
     * marked open.
     */
    public TaxiBlokRideIdDialog(Context context, int theme, int layoutResourceId, boolean isDialogCancelable,
                                Activity activity, int idTarget, int idAppUser,
                                TaxiBlokDialogInterface taxiBlokDialogInterface) {
        super(context, theme, layoutResourceId, isDialogCancelable, TaxiDialog.TaxiDialogType.TaxiBlokDialog);
        mCtx = context;
        view = this.findViewById(layoutResourceId);
        mSelectedTheme = theme;
        this.activity = activity;
        this.idTarget = idTarget;
        this.idAppUser = idAppUser;
        this.taxiBlokDialogInterface = taxiBlokDialogInterface;
        onCreate();
        this.show();
    }

    /**
     * Called directly by the constructor, not by the dialog lifecycle. A second call would replace
     * the handler and leave the earlier loop running with nothing to remove it.
     */
    public void onCreate() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the shorter screen side, so 1080x1920 and 1920x1080 both give a width of 1080
        // pixels.
        int width = metrics.widthPixels <  metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (this.getWindow() != null) {
            this.getWindow().setLayout(width, lp.height);
        }
        view = activity.getLayoutInflater().inflate(R.layout.dialog_taxi_blok_ride_id, null);
        this.setContentView(view);

        tvTaxiBlokIdTargetId = (TextView) findViewById(R.id.tvTaxiBlokIdTarget);
        if (tvTaxiBlokIdTargetId != null) {
            tvTaxiBlokIdTargetId.setText(String.valueOf(idTarget));
        }
        ivTaxiBlokPaymentComplete =  Objects.requireNonNull((ImageView) findViewById(R.id.ivTaxiBlokPaymentComplete));
        ivTaxiBlokPaymentComplete.setVisibility(View.GONE);
        ivTaxiBlokPaymentNotComplete = (ImageView) findViewById(R.id.ivTaxiBlokPaymentNotComplete);
        tvTaxiBlokPaymentStatus = (TextView) findViewById(R.id.tvTaxiBlokPaymentStatus);
        pbTaxiBlokPayment = (ProgressBar) findViewById(R.id.pbTaxiBlokPayment);
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnCloseTaxiBlokRideID = (Button) findViewById(R.id.btnCloseTaxiBlokRideID);

        // The pending check is cancelled before the caller gets the result, so no later run
        // touches a dismissed dialog.
        View.OnClickListener butClickListener =
                view -> {
                    if (taxiBlokPaymentCheckHandler != null) {
                        taxiBlokPaymentCheckHandler.removeCallbacks(taxiBlokPaymentCheckRunnable);
                    }
                    taxiBlokDialogInterface.onTaxiBlokDIalogClosed(paymentSuccessful);
                    dismiss();
                };
        if (btnClose != null) {
            btnClose.setOnClickListener(butClickListener);
        }
        if (btnCloseTaxiBlokRideID != null) {
            btnCloseTaxiBlokRideID.setOnClickListener(butClickListener);
        }
        // The first check runs after one second.
        startCheckingTaxiBlokPaymentStatus();
        // Back or a touch outside dismisses the dialog without the close buttons.
        setOnDismissListener(d -> taxiBlokPaymentCheckHandler.removeCallbacks(taxiBlokPaymentCheckRunnable));
    }

    private void startCheckingTaxiBlokPaymentStatus() {
        taxiBlokPaymentCheckHandler = new Handler();
        taxiBlokPaymentCheckHandler.postDelayed(taxiBlokPaymentCheckRunnable, 1000);
    }

    /**
     * Starts one asynchronous request for idTarget and shows the progress bar. The answer comes
     * back later through the callback, not as a return value.
     */
    private  void checkIfTaxiBlokPaymentIsCompleted() {
        CheckTaxiBlokPaymentStatus checkTaxiBlokPaymentStatus = new CheckTaxiBlokPaymentStatus();
        checkTaxiBlokPaymentStatus.setIdTarget(idTarget);
        try {
            pbTaxiBlokPayment.setVisibility(View.VISIBLE);
            ivTaxiBlokPaymentNotComplete.setVisibility(View.GONE);
            new SendMessageTask((message, errorMessage) -> {
                // Checks overlap, and the answer to an earlier one may come after the gateway's
                // confirmation: a confirmed payment stays confirmed.
                if (message instanceof CheckTaxiBlokPaymentStatus && ((CheckTaxiBlokPaymentStatus) message).isPaymentSuccessful()) {
                    paymentSuccessful = true;
                }
            }, mCtx, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkTaxiBlokPaymentStatus);
        } catch (Exception e) {
            paymentSuccessful = false;
        }
    }

    /**
     * Success shows on the first run after the answer arrives, which can be up to five seconds
     * later.
     */
    private final Runnable taxiBlokPaymentCheckRunnable = new Runnable() {
        public void run() {
            if (paymentSuccessful) {
                pbTaxiBlokPayment.setVisibility(View.GONE);
                ivTaxiBlokPaymentNotComplete.setVisibility(View.GONE);
                ivTaxiBlokPaymentComplete.setVisibility(View.VISIBLE);
                btnCloseTaxiBlokRideID.setVisibility(View.VISIBLE);
                tvTaxiBlokPaymentStatus.setText(getContext().getResources().getString(R.string.taxi_blok_status_payment_successful));
                // This branch posts nothing new, so polling ends here.
                taxiBlokPaymentCheckHandler.removeCallbacks(this);
            } else {
                ivTaxiBlokPaymentComplete.setVisibility(View.GONE);
                ivTaxiBlokPaymentNotComplete.setVisibility(View.VISIBLE);
                tvTaxiBlokPaymentStatus.setText(getContext().getResources().getString(R.string.taxi_blok_status_waiting));
                checkIfTaxiBlokPaymentIsCompleted();
                // Re-posting itself repeats the request every five seconds until success or
                // dismissal.
                taxiBlokPaymentCheckHandler.postDelayed(this, 5000);
            }
        }
    };

    public interface TaxiBlokDialogInterface {
        void onTaxiBlokDIalogClosed(boolean paymentStatusCompleted);
    }
}

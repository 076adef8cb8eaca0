/*
 * Rotates advertising images and videos in a fragment and, when the driver has more than one job
 * on hand, shows a countdown label that is refreshed every second. onResume builds an
 * Advertisement client and schedules a 60-second Timer whose task posts updateAdvertisements onto
 * handlerTimer. It also posts adSwitcher on a fresh handlerAdvertisement, and adSwitcher reposts
 * itself every ADVERT_DISPLAY_TIME ms unless it started a video, in which case the video's
 * completion or error listener drives the next switch. onPause sets paused, nulls the handler and
 * advertisement and cancels both timers, so switching only restarts through the next onResume. A
 * separate clockTimer calls displayTimer each second, which turns the job at the last index of
 * Model's job list into a minutes:seconds string.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.adverts.Advert;
import android.taxi.adverts.Advertisement;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Fragment creado para la creación de la vista que muestra la publicidad.
 */
public class AdvertisementFragment extends Fragment implements IAdvertisementFragment {

    /**
     * Label inside rlCustomerInReservation that displayTimer rewrites once a second; it stays
     * hidden when the customer-in-reservation timer setting is off.
     */
    private TextView customerInReservationTimer;

    /**
     * Reservation panel, visible only while Model holds more than one job and the setting allows
     * it; tapping it opens the information of the job at the last index.
     */
    private RelativeLayout rlCustomerInReservation;

    /**********************************************************************************************
     *                                         Atributos
     *********************************************************************************************/

    //Atributos para la validación en cual celular se esta corriendo la aplicación.
    private String androidId;

    //Atributos para visualizar la imagen/vídeo publicitario.
    private ImageView imgAdvertisement;

    /**
     * Created anew in each onResume and set to null in onPause, so it is only usable between those
     * two calls; adSwitcher checks it for null before use.
     */
    private Advertisement advertisement;

    /**
     * Holds the VideoView and is toggled against imgAdvertisement, so either the image or the
     * video is visible.
     */
    private RelativeLayout rlVideo;

    /**
     * Its completion listener, set in onCreateView, posts adSwitcher again, which is how video
     * adverts advance.
     */
    private VideoView vidAdvertisement;

    //Atributo de la clase Handler que sirve para ejecutar la publicidad.
    private Handler handlerAdvertisement;

    protected static final String TAG = "AdvertisementFragment";

    //Tiempo por defecto de publicidad.
    private static final int ADVERT_DISPLAY_TIME = NetCabSettings.getAdvertDisplayTimeout();

    //Atributo usado para controlar si la app esta ejecutandose.
    private boolean paused = true;

    //Atributos usados para la sincronización con el servidor de publicidad.
    private final Handler handlerTimer = new Handler();
    /**
     * Runs timerTask every 60 s from onResume and is cancelled in onPause; a cancelled Timer
     * rejects schedule with IllegalStateException, which onResume catches to build a new Timer and
     * task.
     */
    private Timer timer = new Timer();
    /**
     * Ticks the reservation clock once a second; each call of showCustomerInReservation that shows
     * the panel cancels it and creates a new one.
     */
    private Timer clockTimer;
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Timer tasks run on the Timer's own thread, so the task only posts the refresh to
            // handlerTimer, whose looper is that of the thread that created the fragment.
            handlerTimer.post(() -> {
                try {
                    // Any exception from the refresh, including one raised when advertisement has
                    // been nulled by onPause, is printed and swallowed.
                    advertisement.updateAdvertisements();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**********************************************************************************************
     *                                         Callbacks
     *********************************************************************************************/

    private AdvertisementFragmentInterface adCallback;

    /**
     * Both callbacks come from bindInterfaces; the panel click uses this one and the image click
     * and video touch use adCallback, so bindInterfaces has to run before the user taps the view.
     */
    private ActivityInterface mActivityInterface;

    /**********************************************************************************************
     *                                         Eventos
     *********************************************************************************************/

    //Eventos usados para invocar el método changeAdvert().
    private Runnable adSwitcher = new Runnable() {
        // One pass of the rotation: a bitmap from changeAdvert wins, else a video advert is
        // played, else the company default drawable is set. The runnable reposts itself after
        // ADVERT_DISPLAY_TIME only while handlerAdvertisement exists, paused is false and no video
        // was started. For example, with changeAdvert returning null and a video advert current,
        // done stays false and videoStarted becomes true, so the default image is set on
        // imgAdvertisement (which the posted UI task hides) and no delayed repost happens.
        @Override
        public void run() {
            Log.d(TAG, "Switching ad");
            // done records that an image was shown; videoStarted records that the video's
            // listeners, not this runnable, will schedule the next switch.
            boolean done = false;
            boolean videoStarted = false;
            //Validación del objeto advertisement.
            if (advertisement != null) {
                //Objeto con la información de la publicidad(imagen).
                Bitmap adImage = advertisement.changeAdvert();
                //Validación del objeto que tiene la información de la publicidad.
                if (adImage != null) {
                    done = true;
                    // The view changes go through the activity's UI thread; if the fragment has no
                    // activity at that moment, the update is dropped.
                    runOnUiThread(() -> {
                        //Mostrar la imagen publicitaria en el "Xml".
                        imgAdvertisement.setImageBitmap(adImage);
                        rlVideo.setVisibility(View.GONE);
                        imgAdvertisement.setVisibility(View.VISIBLE);
                    });
                } else {
                    //Obtener información sobre la publicidad actual y validación.
                    Advert advert = advertisement.getCurrentAdvertisement();

                    if (advert != null) {
                        // Only MEDIA_VIDEO adverts are handled here; an advert of any other type
                        // with no bitmap falls through to the default image.
                        if (advert.type == Advert.MEDIA_VIDEO) {
                            File storageDir = Environment.getExternalStorageDirectory();
                            File videoFile = null;
                            // Above API 28, with a context, the file is looked up in the
                            // app-specific Pictures directory with the "adverts/" prefix removed,
                            // so advert.File "adverts/a.mp4" becomes Pictures/a.mp4; otherwise it
                            // is looked up under an AndroidTaxi folder of external storage with
                            // the path unchanged.
                            if (android.os.Build.VERSION.SDK_INT > 28 && getContext() != null) {
                                storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                videoFile = new File(storageDir, advert.File.replace("adverts/", ""));
                            } else {
                                storageDir = new File(storageDir.getAbsolutePath() + "/AndroidTaxi");
                                videoFile = new File(storageDir, advert.File);
                            }

                            Log.d(TAG, "new advert: " + videoFile.getAbsolutePath());
                            Uri videoURI = Uri.parse(videoFile.getAbsolutePath());
                            Log.d(TAG, "removing callbacks");
                            //Eliminar los eventos del objeto handlerAdvertisement.
                            handlerAdvertisement.removeCallbacks(this);
                            // On a playback error the runnable is reposted after the normal
                            // display time, and returning true tells VideoView the error was
                            // handled, so it does not go on to its default error handling.
                            vidAdvertisement.setOnErrorListener((mp, what, extra) -> {
                                Log.d(TAG, "run: Video playback got error");
                                if (handlerAdvertisement != null) {
                                    handlerAdvertisement.postDelayed(this, ADVERT_DISPLAY_TIME);
                                }
                                return true;
                            });

                            // setVideoURI, the visibility changes and start run together on the UI
                            // thread, so the video appears and plays in one step with the image
                            // hidden.
                            runOnUiThread(() -> {
                                vidAdvertisement.setVideoURI(videoURI);
                                rlVideo.setVisibility(View.VISIBLE);
                                imgAdvertisement.setVisibility(View.GONE);
                                vidAdvertisement.setVisibility(View.VISIBLE);
                                vidAdvertisement.start();
                            });
                            //El siguiente cambio lo dispara el fin del vídeo.
                            videoStarted = true;
                        }
                    }
                }
            }
            // Also reached after a video was started, since done is only set for an image. The
            // drawable depends only on the company id, and ids not listed get R.drawable.taxi.
            if (!done) {
                //Cargar imagen por defecto según empresa.
                switch (NetCabSettings.getCompanyId()) {
                    case 100:
                    case 101:
                        imgAdvertisement.setImageResource(R.drawable.taxi_pan);
                        break;
                    case 120:
                    case 121:
                        imgAdvertisement.setImageResource(R.drawable.taxi_int);
                        break;
                    // Company 130 keeps whatever imgAdvertisement already shows.
                    case 130:
                        break;
                    case 230:
                        imgAdvertisement.setImageResource(R.drawable.taxi_mbtaxi);
                        break;
                    case 140:
                        imgAdvertisement.setImageResource(R.drawable.taxi_tr);
                        break;
                    case 280:
                        imgAdvertisement.setImageResource(R.drawable.taxi);
                        break;
                    case 390:
                        imgAdvertisement.setImageResource(R.drawable.taxi_taxi_sos);
                        break;
                    case 420:
                        imgAdvertisement.setImageResource(R.drawable.taxi);
                        break;
                    case 867:
                        imgAdvertisement.setImageResource(R.drawable.eko_taxi_adv);
                        break;
                    case 290:
                        imgAdvertisement.setImageResource(R.drawable.sos_adv);
                        break;
                    case 260:
                        imgAdvertisement.setImageResource(R.drawable.halo_adv);
                        break;
                    case 874:
                        imgAdvertisement.setImageResource(R.drawable.free_adv);
                        break;
                    // For company 200 the image is left unchanged while the software taximeter is
                    // enabled.
                    case 200:
                        if (!NetCabSettings.getEnableSoftwareTaximeter()) {
                            imgAdvertisement.setImageResource(R.drawable.taxi);
                        }
                        break;
                    default:
                        imgAdvertisement.setImageResource(R.drawable.taxi);
                        break;
                }
            }

            //Verificación del objeto handlerAdvertisement y de la variable paused.
            if (handlerAdvertisement != null && !paused && !videoStarted) {
                //Invocar la clase adSwitcher para las ejecución de la misma.
                handlerAdvertisement.postDelayed(this, ADVERT_DISPLAY_TIME);
            }
        }
    };

    /**
     * Posts to the host activity's UI thread; when the fragment has no activity, the runnable is
     * discarded rather than run.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each resource is released in its own try block, so a failure in one does not skip the
        // rest; handlerAdvertisement may already be null after onPause.
        try {
            if (handlerAdvertisement != null) {
                handlerAdvertisement.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            handlerTimer.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (timer != null) {
                timer.cancel();
                // purge removes the cancelled tasks from the Timer's queue after cancel.
                timer.purge();
            }
            if (clockTimer != null) {
                clockTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (timerTask != null) {
                timerTask.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************************************************************************************
     *                                         Métodos
     *********************************************************************************************/

    /*
     * Método que crea la vista de la publicidad en el "Xml".
     */
    View view;

    /**
     * Inflates the layout, wires the click, touch and completion listeners and sets the panel's
     * first visibility, which may start the clock; adverts only start in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.advertisement_fragment, container, false);
        imgAdvertisement = (ImageView) view.findViewById(R.id.advertisementImage);
        vidAdvertisement = (VideoView) view.findViewById(R.id.advertisementVideo);
        rlVideo = view.findViewById(R.id.rlVideo);

        //Redirigir el click a la generación de mniInformation (como el botón amarillo).
        rlCustomerInReservation = view.findViewById(R.id.rlCustomerInReservation);
        rlCustomerInReservation.setOnClickListener(v -> {
                // Opens the job at the last index of Model's job list, the same job whose time
                // displayTimer shows.
                mActivityInterface.showTargetInformation(Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1));
        });

        //Instanciar el atributo "customerInReservationTimer".
        customerInReservationTimer = rlCustomerInReservation.findViewById(R.id.tvCustomerInReservationTimer);

        //Mostrar el textview activado o desactivado según el campo enable_customer_in_reservation_timer
        if (!NetCabSettings.getEnableCustomerInReservationTimer())
            customerInReservationTimer.setVisibility(View.GONE);

        // Shows or hides the panel from the current job count and settings; onResume and
        // refreshView run the same check again later.
        showCustomerInReservation();

        //Evento onclick asociado a vista (ImageView) que contiene la imagen de la publicidad
        imgAdvertisement.setOnClickListener(view -> adCallback.onAdvertSelected());
        // Any touch stops playback before reporting the selection; returning false leaves the
        // touch event unconsumed.
        vidAdvertisement.setOnTouchListener((v, event) -> {
            vidAdvertisement.stopPlayback();
            adCallback.onAdvertSelected();
            return false;
        });
        // End of playback posts adSwitcher at once, since the timed repost was removed when the
        // video started; the video is then hidden.
        vidAdvertisement.setOnCompletionListener(mp -> {
            try {
                if (handlerAdvertisement != null) {
                    handlerAdvertisement.post(adSwitcher);
                }
                vidAdvertisement.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
        return view;
    }

    @Override
    public void bindInterfaces(AdvertisementFragmentInterface adCallback, ActivityInterface mActivityInterface) {
        this.adCallback = adCallback;
        this.mActivityInterface = mActivityInterface;
    }

    /**
     * paused stops adSwitcher from reposting itself, the handler and advertisement are dropped so
     * onResume builds a new pair, and the timers are cancelled. A cancelled Timer cannot be
     * reused, which is why onResume catches IllegalStateException.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        handlerAdvertisement.removeCallbacksAndMessages(null);
        handlerAdvertisement = null;
        advertisement = null;

        //Quitar sincronización con el servidor de publicidad.
        timer.cancel();
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        Log.d(TAG, "Timer cancelled");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Newer adverts use https with the IProm host and true as the flag; older ones use http
        // with a trailing slash and false. Both read the "Advertisement" shared preferences and
        // the current androidId.
        paused = false;

        //Validación para mostrar o no la publicidad.
        if (!NetCabSettings.getUseOldAdvertisements())
            advertisement = new Advertisement("https://" + NetCabSettings.getAdvertisementHostIProm(), getActivity().getSharedPreferences("Advertisement", 0), true, androidId, getActivity());
        else
            advertisement = new Advertisement("http://" + NetCabSettings.getAdvertisementHost() + "/", getActivity().getSharedPreferences("Advertisement", 0), false, androidId, getActivity());

        //Cada cuanto se refrescará la publicidad en milisegundos.
        Log.d(TAG, "Timer scheduled for " + 60 + " seconds");
        // 60 * 1000 = 60000 ms between refreshes; the first refresh runs at once, with delay 0.
        int milliseconds = 60 * 1000;

        //Actualización del servidor de publicidades.
        try {
            // After onPause the timer is cancelled, and a task that was already scheduled cannot
            // be scheduled again; both raise IllegalStateException, so a new Timer and an
            // equivalent task are created and scheduled.
            timer.schedule(timerTask, 0, milliseconds);
        }catch (IllegalStateException e){
            timer = new Timer();

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    //Handler usado para la programación de la ejecución.
                    handlerTimer.post(() -> {
                        try {
                            advertisement.updateAdvertisements();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            };

            timer.schedule(timerTask, 0, milliseconds);
        }

        // A new handler is made and adSwitcher posted only on the first resume or after onPause
        // dropped the handler, so rotation is not started twice.
        if (handlerAdvertisement == null) {
            handlerAdvertisement = new Handler();
            Log.d(TAG, "Immediate post onResume");
            handlerAdvertisement.post(adSwitcher);
        }

        // Repeats the check inside showCustomerInReservation; when it fails, the panel is hidden
        // here.
        if (Model.getMyJobsCount() > 1 && NetCabSettings.getEnableCustomerInReservation()) {
            showCustomerInReservation();
        } else {
            rlCustomerInReservation.setVisibility(View.GONE);
        }
    }

    //Método usado para cargar el Id del celular en este objeto.
    public void setAndroidId(String androidId) {
        // Read by each new Advertisement built in onResume, so a value set later only takes effect
        // at the next resume.
        this.androidId = androidId;
    }

    @Override
    public void refreshView() {
        // Re-checks the reservation panel; each call that shows it restarts the one-second clock.
        showCustomerInReservation();
    }

    //Task to show a timer if user has more than one job on hand.
    private void showCustomerInReservation() {
        // Null until onCreateView has run, and in that case the call does nothing.
        if (rlCustomerInReservation != null) {
            //Show CustomerInReservation fragment and display timer
            if (Model.getMyJobsCount() > 1 && NetCabSettings.getEnableCustomerInReservation()) {
                rlCustomerInReservation.setVisibility(View.VISIBLE);
                // The clock ticks every 1000 ms starting immediately on its own timer, which
                // replaces any earlier clock and is cancelled in onPause and onDestroy.
                if (clockTimer != null) {
                    clockTimer.cancel();
                }
                clockTimer = new Timer();
                clockTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        displayTimer();
                    }
                }, 0, 1000);
            }
            //Set fragment as invisible
            else {
                rlCustomerInReservation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works out, in milliseconds, a descending or ascending time for the job at the last index and
     * renders it as minutes:seconds, with sign and colour chosen by company and settings.
     * clockTimer calls it from its own thread, hence the hop to the UI thread.
     */
    private void displayTimer() {
        //Retornar si no está vinculado a la actividad para evitar posibles crashes.
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            try {
                //Obtain last target on hand order.
                Target target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
                long milliseconds = System.currentTimeMillis();
                long timerMillis = 0;
                long milliseconds_to_target = 0;
                int secondsToTarget = 0;
                int targetCancelTime = NetCabSettings.getNoCustomerButtonDelayTime();
                int driver_announced_pickup_min = 0;
                //if there are jobs on hand...
                if (target != null) {
                    // Elapsed time is measured from when the job was received; with no job,
                    // milliseconds stays at the current time and Difference is near zero.
                    milliseconds = target.getMillisTargetReceived();
                    secondsToTarget = target.getSecondsToTarget();
                    targetCancelTime = target.getTargetCancelTime();
                    driver_announced_pickup_min = target.getDriverAnnouncedPickupMin();
                }

                long  Difference = System.currentTimeMillis() - milliseconds;
                // Descending time for company 150 is secondsToTarget minus elapsed minus the
                // announced pickup minutes; for 815 it is the announced minutes minus elapsed; for
                // others it is secondsToTarget minus elapsed minus targetCancelTime seconds.
                // Example: secondsToTarget 600, targetCancelTime 120 and 100 s elapsed give 600000
                // - 100000 - 120000 = 380000 ms.
                if (NetCabSettings.getEnableTimerDesc()) {
                    if(NetCabSettings.getCompanyId() == 150)
                        timerMillis = secondsToTarget*1000 - Difference -driver_announced_pickup_min*60*1000;
                    else if(NetCabSettings.getCompanyId() == 815){
                        timerMillis = driver_announced_pickup_min*60*1000 - Difference;
                    }
                    else
                        timerMillis = secondsToTarget*1000 - Difference - targetCancelTime*1000;
                }
                else
                    timerMillis = driver_announced_pickup_min*60*1000 + (Difference - secondsToTarget*1000);

                // In the ascending case above, timerMillis is the announced pickup minutes plus
                // the time past secondsToTarget: 5 min, secondsToTarget 600 and 700 s elapsed give
                // 300000 + 100000 = 400000 ms.
                if(NetCabSettings.getEnableTimerDesc()){
                    if (timerMillis < 0) {
                        // A negative value is moved one more second from zero before its absolute
                        // value is taken, so -500 ms becomes 1500 and shows as "- 0:01" instead of
                        // "- 0:00".
                        timerMillis = timerMillis -1000;
                    }
                    milliseconds_to_target = Math.abs(timerMillis);

                    // Whole minutes, then the leftover whole seconds: 380000 ms gives 380 / 60 = 6
                    // and (380000 - 360000) / 1000 = 20, shown as "6:20".
                    int minTarget = (int)(milliseconds_to_target/1000)/60;

                    int secTarget = (int)(milliseconds_to_target - minTarget*60000)/1000;

                    // isAdded guards getResources, which needs an attached fragment. Non-negative
                    // time, or company 100 or 101, gets the theme colour (dark red for theme 0,
                    // gray otherwise); negative time gets red.
                    if (isAdded()){
                        if ((timerMillis >= 0) || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101) {
                            if (AndroidTaxiActivity.getAppTheme() == 0) {
                                customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                            } else {
                                customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                            }
                        } else{
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.red));
                        }
                    }
                    String tiempoReserva = "";
                    // Seconds below 10 get a leading zero. The "- " prefix marks time at or below
                    // zero, except for companies 100 and 101, which never show it.
                    if(secTarget > 9) {
                        if (timerMillis > 0 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101) {
                            tiempoReserva = minTarget + ":" + secTarget;
                        } else {
                            tiempoReserva = "- " + minTarget + ":" + secTarget;
                        }
                    } else {
                        if(timerMillis > 0 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101){
                            tiempoReserva = minTarget + ":0" + secTarget;
                        }else{
                            tiempoReserva = "- " + minTarget + ":0" + secTarget;
                        }
                    }
                    customerInReservationTimer.setText(tiempoReserva);
                } else{
                    // The ascending time is shown as its absolute value, with no sign and always
                    // in the theme colour.
                    milliseconds_to_target = Math.abs(timerMillis);

                    int minTarget = (int)(milliseconds_to_target/1000)/60;
                    int secTarget = (int)(milliseconds_to_target - minTarget*60000)/1000;

                    if (isAdded()){
                        if (AndroidTaxiActivity.getAppTheme() == 0) {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                        } else{
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                        }
                    }

                    String tiempoReserva = "";
                    if(secTarget > 9) {
                        tiempoReserva = minTarget + ":" + secTarget;
                    } else{
                        tiempoReserva = minTarget + ":0" + secTarget;
                    }
                    customerInReservationTimer.setText(tiempoReserva);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
    }
}

/*
 * Shows a dialog where the user types or speaks an address, fetches matching suggestions in the
 * background, lists them as tappable rows and, on confirm, sends the chosen address to the
 * service. Typing three or more characters starts a query, and a request counter makes sure only
 * the newest reply fills the list. Tapping a row stores it as the selection without starting a new
 * search. The confirm button then does one of three things: it hands the text to HandlePhonecall,
 * sets the destination of a given target, or sets the destination of the first own job.
 */
package android.taxi.dialog;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.http.HttpRequest;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.util.ConnectionDetector;
import android.taxi.util.GetNearestAddressByName;
import android.taxi.util.NetCabSettings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSignupDialog extends TaxiDialog {

        private static final String TAG = "AddressSignupDialog";
        /**
         * Request code passed with the RECORD_AUDIO permission request so the permission result
         * can be matched to it.
         */
        private static int RECORD_AUDIO_PERMISSION_REQUEST = 1000;

        /**
         * Notified only on the confirm path without a target, after the job destination message
         * has been sent.
         */
        public interface AddressSignUpInterface {
            void onAddressSelected(AddressSuggestion addressSuggestion);
        }

        private Context ctx;
        /**
         * mService receives the destination messages; mServiceResponse is set as their replyTo.
         */
        private Messenger mServiceResponse, mService;
        /**
         * Confirm mode: 1 passes the text of the chosen row to HandlePhonecall; any other value
         * sends a destination message to the service.
         */
        private int Fragment;
        /**
         * When non-null, confirm sets this target's destination instead of the first own job's.
         */
        private Target _target = null;
        /**
         * Text of the last tapped suggestion row; it stays empty until a row is tapped.
         */
        private String Address = "";

        private AutoCompleteTextView autoCompView;
        /**
         * Suggestions behind the rows currently shown; each new reply replaces it, so row ids
         * always index the current list.
         */
        private ArrayList<AddressSuggestion> resultList;
        private ImageButton btnVoiceSearchAddressSignUp;
        LayoutInflater inflater;
        private ViewGroup listView;
        /**
         * Null until a row is tapped; outside mode 1, confirm does nothing while it is null.
         */
        private AddressSuggestion selectedSuggestion;
        private ProgressBar loading;
        private ScrollView scrollView1;
        /**
         * Set just before a row click writes into the field, so the text change caused by that
         * write does not start another search.
         */
        private boolean isUserClick = false;
        private PlacesTaskNet placesTaskNet;
        /**
         * Incremented for each query sent; a task compares it with its own captured value to drop
         * stale replies.
         */
        private int currentRequest = 0;
        private AddressSignUpInterface addressSignUpListener;
        private SpeechRecognizer speechRecognizer;

        public AddressSignupDialog(Context context, int theme, boolean cancelable, Messenger mService, Messenger mResponse, int Fragment, AddressSignUpInterface addressSignUpInterface) {
            super(context, theme, R.layout.dialog_address_signup, cancelable, TaxiDialog.TaxiDialogType.AddressSignup);
            this.ctx = context;
            this.mService = mService;
            this.mServiceResponse = mResponse;
            this.Fragment = Fragment;
            this.addressSignUpListener = addressSignUpInterface;
            inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d(TAG, "AddressSignupDialog...ctor");
        }

        /**
         * Target variant: delegates with no listener, then stores the target so confirm uses the
         * target message path.
         */
        public AddressSignupDialog(Context context, int theme, boolean cancelable, Messenger mService, Messenger mResponse, Target target, int Fragment) {
            this(context, theme, cancelable, mService, mResponse, Fragment, null);
            _target = target;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)  {
            super.onCreate(savedInstanceState);
            // Get a handle to the AutoCompleteTextView
            autoCompView = (AutoCompleteTextView) findViewById(R.id.actvAddress);
            // Queries are started from onTextChanged so every edit, including a voice result
            // written into the field, can trigger a search.
            autoCompView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                // request address suggestions for the typed text
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Searches start at three characters and only for user edits: "Ma" sends
                    // nothing, while "Mai" sends a query if the device is online.
                    if(s.length() >= 3 && !isUserClick) {
                        ConnectionDetector cd = new ConnectionDetector(ctx);
                        // if connected to internet
                        if(cd.isConnectingToInternet()){
                            // increment the current request
                            currentRequest++;
                            // check if here search services enabled
                            if (NetCabSettings.hereAddressSearchEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // perform here search
                                startHereSearch(s.toString());
                            } else {
                                // cancel old task if exists
                                if (placesTaskNet != null)
                                    placesTaskNet.cancel(true);
                                // The earlier task is cancelled first. The new task captures
                                // currentRequest, which was just incremented, when it is
                                // constructed.
                                placesTaskNet = new PlacesTaskNet();
                                placesTaskNet.execute(s.toString());
                            }
                            isUserClick = false;
                            // The spinner stays visible until a reply handler hides it.
                            loading.setVisibility(View.VISIBLE);
                        }
                     }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // setText runs onTextChanged and then afterTextChanged synchronously, so the
                    // click flag covers exactly the one text change caused by a row click.
                    isUserClick = false;
                }
            });
            // reference to listview container
            listView = (ViewGroup) findViewById(R.id.listView1);
            // reference to scrollview for autocompletion predictions
            scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
            // reference loading image
            loading = (ProgressBar) findViewById(R.id.loading);
            loading.setVisibility(View.GONE);

            Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
            // A RemoteException from a send skips dismiss(), so the dialog stays open.
            btnConfirm.setOnClickListener(v -> {
                try {
                    // In mode 1, Address is passed even if no row was tapped, in which case it is
                    // the empty string.
                    if(Fragment == 1) {
                        HandlePhonecall.receive_text(Address);

                        dismiss();
                    } else {
                        if(selectedSuggestion == null)
                            return;
                        if(_target == null) {
                            // Sends the selection in a Bundle under "AddressSuggestion" with no
                            // target id.
                            Message msg = Message.obtain(null, NetCabService.MSG_JOB_DESTINATION);
                            msg.replyTo = mServiceResponse;
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("AddressSuggestion", selectedSuggestion);
                            msg.setData(bundle);
                            mService.send(msg);
                            // Gives the first own job the selected title as its destination and
                            // stores it back at position 0.
                            Target t = Model.getMyJobsAtPosition(0);
                            if(t!=null)
                                t.setDestination(selectedSuggestion.title);
                            Model.addMyJob(t, 0);
                            if(addressSignUpListener != null) {
                                addressSignUpListener.onAddressSelected(selectedSuggestion);
                            }
                            dismiss();
                        } else {
                            // The target id goes in the message's obj so the service knows which
                            // target gets the destination; the local target is updated afterwards.
                            Message msg = Message.obtain(null, NetCabService.MSG_TARGET_DESTINATION, _target.getIdTarget());
                            msg.replyTo = mServiceResponse;
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("AddressSuggestion", selectedSuggestion);
                            msg.setData(bundle);
                            mService.send(msg);
                            _target.setDestination(selectedSuggestion.title);
                            dismiss();
                        }
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
            autoCompView.requestFocus();
            // Shows the keyboard 200 ms after requestFocus instead of at once.
            autoCompView.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(autoCompView, InputMethodManager.SHOW_IMPLICIT);
            }, 200);

            // Must run before the voice button handler is wired, because that handler only starts
            // listening when a recognizer exists.
            initializeSpeechRecognizer();

            // set btnVoiceSearchAddressSignUp click handler
            btnVoiceSearchAddressSignUp = (ImageButton) findViewById(R.id.btnVoiceSearchAddressSignUp);
            // The voice button is optional in the layout; without it, voice search is simply not
            // offered.
            if (btnVoiceSearchAddressSignUp != null) {
                btnVoiceSearchAddressSignUp.setOnClickListener(view -> {
                    if (recordAudioPermissionAllowed()) {
                        // Clearing the field leaves zero characters, so no search starts; any
                        // running recognition is cancelled and the icon reset before a new session
                        // starts.
                        autoCompView.setText("");
                        if(speechRecognizer != null) {
                            speechRecognizer.cancel();
                            btnVoiceSearchAddressSignUp.setImageResource(R.drawable.ic_mic_black_24dp);
                        }
                        // Free-form recognition in the language given by the voice_search_locale
                        // string resource.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getContext().getString(R.string.voice_search_locale));
                        if (speechRecognizer != null) {
                            speechRecognizer.startListening(intent);
                            btnVoiceSearchAddressSignUp.setImageResource(R.drawable.ic_mic_red_24dp);
                        }
                    } else {
                        // Only asks for permission; this handler does not start listening, so
                        // recognition begins on a later tap once permission is granted.
                        requestAudioRecordingPermission();
                    }
                });
            }
        }

        private void initializeSpeechRecognizer() {
            // speechRecognizer stays null when recognition is unavailable, and every user of it
            // checks for null.
            if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                speechRecognizer.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle bundle) {
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float v) {
                    }

                    @Override
                    public void onBufferReceived(byte[] bytes) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                    }

                    @Override
                    public void onError(int i) {
                        // Any recognition error ends the session and restores the idle icon and
                        // the enabled state.
                        speechRecognizer.cancel();
                        btnVoiceSearchAddressSignUp.setImageResource(R.drawable.ic_mic_black_24dp);
                        btnVoiceSearchAddressSignUp.setEnabled(true);
                    }

                    @Override
                    public void onResults(Bundle results) {
                        // Only the first hypothesis is used. Writing it into the field goes
                        // through the text watcher, so three or more characters start a search.
                        List<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (resultList != null && resultList.size() > 0) {
                            autoCompView.setText(resultList.get(0));
                            // Puts the cursor at the length of the trimmed text, which is the end
                            // of the text unless it has trailing spaces.
                            autoCompView.setSelection(autoCompView.getText().toString().trim().length());
                        }
                        btnVoiceSearchAddressSignUp.setEnabled(true);
                        btnVoiceSearchAddressSignUp.setImageResource(R.drawable.ic_mic_black_24dp);
                    }

                    @Override
                    public void onPartialResults(Bundle bundle) {
                    }

                    @Override
                    public void onEvent(int i, Bundle bundle) {
                    }
                });
            }
        }

        /**
         * Checks the permission on every tap, so a permission granted later takes effect on the
         * next tap.
         */
        private boolean recordAudioPermissionAllowed() {
            int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        private void requestAudioRecordingPermission() {
            // Permissions can only be requested through an owner activity; without one the tap
            // does nothing.
            if (getOwnerActivity() != null)
                ActivityCompat.requestPermissions(getOwnerActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST);
        }

        @Override
        public void dismiss() {
            // Releases the recognizer on every dismissal, including the ones after confirm and
            // after a row click.
            if (speechRecognizer != null)
                speechRecognizer.destroy();
            super.dismiss();
        }

        /**
         *  Handle received address suggestions from here rest service
         */
        private void updateAddressSuggestionsFromHere(ArrayList<AddressSuggestion> addressSuggestions) {
            // Rebuilds the list from suggestions already parsed. The rows get ids equal to their
            // index in the list.
            this.resultList = addressSuggestions;
            // clear the listview
            listView.removeAllViews();
            // show the listview
            scrollView1.setVisibility(View.VISIBLE);
            // hide the progressbar
            loading.setVisibility(View.GONE);

            for(AddressSuggestion addressSuggestion : resultList) {
                // inflate single row layout
                inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate
                View singleRow = inflater.inflate(R.layout.suggestion_list_item, null);
                // add the row to listview
                listView.addView(singleRow);
                // Earlier rows have already had their tvAddress id replaced, so the only view
                // still carrying R.id.tvAddress is the row just added.
                TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
                tvAddress.setText(addressSuggestion.title);
                // Row id is the suggestion's index, e.g. 0 for the first.
                tvAddress.setId(resultList.indexOf(addressSuggestion));
                // Clicking copies the row text into the field and selects the captured suggestion,
                // then hides the list.
                tvAddress.setOnClickListener(view -> {
                    isUserClick = true;
                    // get the clicked textview id
                    TextView clicked = (TextView)findViewById(view.getId());
                    // set clicked address to the input field
                    AddressSignupDialog.this.autoCompView.setText(clicked.getText().toString());
                    // set global selected suggestion
                    AddressSignupDialog.this.selectedSuggestion = resultList.get(resultList.indexOf(addressSuggestion));
                    AddressSignupDialog.this.Address = clicked.getText().toString();
                    // hide the listview
                    scrollView1.setVisibility(View.GONE);
                    // close keyboard
                    autoCompView.postDelayed(() -> {
                        // Hides the keyboard 20 ms after the click and sets the window to keep it
                        // hidden.
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
                        if (getWindow() != null)
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }, 20);
                });
            }
        }

        private void startHereSearch(String query) {
            // todo
        }

        /**
         * AsyncTask to perform hits to netcab webservice to retrieve address suggestions
         */
        private class PlacesTaskNet extends AsyncTask<String, Void, JSONArray> {

            /**
             * Initialised when the task is constructed, right after the increment, so it holds the
             * number of the request this task serves.
             */
            int thisRequest = currentRequest;

            @Override
            protected JSONArray doInBackground(String... place) {
                // An empty array is the result on cancellation or any failure, so the handler then
                // shows an empty list.
                JSONArray reply = new JSONArray();
                try {
                    if(!isCancelled()){
                            // Endpoint is the service host's NetCabAppServer.asmx base with the
                            // request type appended; the body is the request's JSON.
                            String url = "http://" + NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/";
                            Log.d("MobileCustomerRevGeo", "GetLocationByName: " + "NETCAB Service");
                            GetNearestAddressByName netcabService = new GetNearestAddressByName();
                            netcabService.setAddress(place[0]);
                            HttpRequest service = new HttpRequest(url + netcabService.getType(), netcabService.toJson());
                            Log.d("MobileCustomerRevGeo", "Received results: " + "NETCAB Service");
                            // The reply is a JSON object whose "d" array holds the matches.
                            JSONObject jObj = new JSONObject(service.execute());
                            reply = jObj.getJSONArray("d");
                    } else {
                        Log.d(TAG, "GetLocationByName: " + "NETCAB Serviceis CANCELED");
                    }
                } catch (Exception ex) {
                    // Any failure, whether network or parsing, is only logged, and the empty reply
                    // is returned.
                    ex.printStackTrace();
                }
                return reply;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                // check if received response is not for an old request
                if(thisRequest == currentRequest) {
                    // Replies to an older request are ignored: after typing "Mai" (request 1) then
                    // "Main" (request 2), a late reply to request 1 has thisRequest 1 ≠ 2 and
                    // changes nothing.
                    if (result != null) {
                        resultList = new ArrayList<>(result.length());
                        listView.removeAllViews();
                        scrollView1.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        for (int i = 0; i < result.length(); i++) {
                            try {
                                // Each match needs Id, Street, Lat and Lon. If any of them is
                                // missing, the JSONException skips that match before its row is
                                // added.
                                resultList.add(new AddressSuggestion(result.getJSONObject(i).getString("Id"), result.getJSONObject(i).getString("Street"), result.getJSONObject(i).getDouble("Lat"), result.getJSONObject(i).getDouble("Lon")));
                                inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View singleRow = inflater.inflate(R.layout.suggestion_list_item, null);
                                listView.addView(singleRow);
                                // Earlier rows already carry new ids, so this finds the row just
                                // inflated.
                                TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
                                tvAddress.setText(result.getJSONObject(i).getString("Street"));
                                // Ids are offset by 1000 from the list index: the third kept match
                                // gets 1002.
                                tvAddress.setId(1000 + resultList.size() - 1);
                                // The click reverses the offset: a click on id 1002 selects
                                // resultList.get(2).
                                tvAddress.setOnClickListener(view -> {
                                    isUserClick = true;
                                    // get the clicked textview id
                                    TextView clicked = (TextView) findViewById(view.getId());
                                    // set clicked address to the input field
                                    AddressSignupDialog.this.autoCompView.setText(clicked.getText().toString());
                                    // set global selected suggestion
                                    AddressSignupDialog.this.selectedSuggestion = resultList.get(view.getId() - 1000);
                                    AddressSignupDialog.this.Address = clicked.getText().toString();
                                    // hide the listview
                                    scrollView1.setVisibility(View.GONE);
                                    // close keyboard
                                    autoCompView.postDelayed(() -> {
                                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
                                        if (getWindow() != null)
                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                    }, 20);
                                });
                            } catch (JSONException ex) {
                                // A bad match is logged and the loop continues with the next one.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

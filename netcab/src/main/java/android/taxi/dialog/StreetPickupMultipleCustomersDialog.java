/*
 * Lets the driver pick a passenger count from eight radio buttons and, optionally, a destination
 * found by searching as they type, then reports both to a listener when the dialog is confirmed.
 * Each text change of three or more characters starts a PlacesTaskNet background query. Its result
 * replaces the suggestion list only if no newer query has started since, which currentRequest
 * tracks. Tapping a suggestion stores it in selectedSuggestion, writes its text back into the
 * field without starting another search (guarded by isUserClick), and hides the list and keyboard.
 * setListener must be called before either dialog button is pressed, because both handlers call
 * the listener without a null check.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.http.HttpRequest;
import android.taxi.model.AddressSuggestion;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetPickupMultipleCustomersDialog extends DialogFragment {

    /**
     * Stays 1 until a radio button is clicked; each button sets its own count, 1 through 8.
     */
    private int customerNum = 1;

    private RadioButton rb1, rb2, rb3, rb4, rb5, rb6, rb7, rb8;

    public void setListener(StreetPickupMultipleCustomersInterface listener) {
        this._listener = listener;
    }

    private StreetPickupMultipleCustomersInterface _listener;
    private ProgressBar loading;
    private AutoCompleteTextView autoCompView;
    private ArrayList<AddressSuggestion> resultList;
    private PlacesTaskNet placesTaskNet;
    /**
     * True only between a suggestion tap and the text change it causes. afterTextChanged resets
     * it, so the programmatic setText skips the search but the next typed character does not.
     */
    private boolean isUserClick = false;
    private ViewGroup listView;
    private ScrollView scrollView1;
    /**
     * Counts the searches started; each PlacesTaskNet copies it at construction so it can later
     * tell whether it is still the newest.
     */
    private int currentRequest = 0;
    /**
     * Null until a suggestion is tapped and sent as-is on confirm, so the listener may receive
     * null; editing the text afterwards does not clear it.
     */
    private AddressSuggestion selectedSuggestion;

    public interface StreetPickupMultipleCustomersInterface {
        void onStreetPickupMultipleCustomersNumberSelected(int value, AddressSuggestion suggestion);

        void onNegativeClick();
    }

    public StreetPickupMultipleCustomersDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void onCustomerNumSelected(int newCustomerNum) {
        customerNum = newCustomerNum;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(R.string.dialogSPMCTitle);

        View view = inflater.inflate(R.layout.dialog_street_pickup_multiple_customers, null);

        rb1 = (RadioButton) view.findViewById(R.id.rb1);
        rb2 = (RadioButton) view.findViewById(R.id.rb2);
        rb3 = (RadioButton) view.findViewById(R.id.rb3);
        rb4 = (RadioButton) view.findViewById(R.id.rb4);
        rb5 = (RadioButton) view.findViewById(R.id.rb5);
        rb6 = (RadioButton) view.findViewById(R.id.rb6);
        rb7 = (RadioButton) view.findViewById(R.id.rb7);
        rb8 = (RadioButton) view.findViewById(R.id.rb8);

        listView = view.findViewById(R.id.listView1);
        scrollView1 = view.findViewById(R.id.scrollView1);

        loading = (ProgressBar) view.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        autoCompView = (AutoCompleteTextView) view.findViewById(R.id.actvDestination);
        autoCompView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shorter input starts no search and leaves the previous suggestions on screen;
                // with no connection the keystroke is ignored without notice.
                if (s.length() >= 3) {
                    if (!isUserClick) {
                        ConnectionDetector cd = new ConnectionDetector(getContext());
                        if (cd.isConnectingToInternet()) {
                            // Incremented before the task is constructed so the task captures the
                            // new number. For example, typing "abc" then "abcd" starts requests 1
                            // and 2; if request 1 answers last, it is discarded.
                            currentRequest++;
                            placesTaskNet = new PlacesTaskNet();
                            placesTaskNet.execute(s.toString());
                            isUserClick = false;
                            loading.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isUserClick = false;
            }
        });
        rb1.setOnClickListener((v) -> {
            onCustomerNumSelected(1);
        });
        rb2.setOnClickListener((v) -> {
            onCustomerNumSelected(2);
        });
        rb3.setOnClickListener((v) -> {
            onCustomerNumSelected(3);
        });
        rb4.setOnClickListener((v) -> {
            onCustomerNumSelected(4);
        });
        rb5.setOnClickListener((v) -> {
            onCustomerNumSelected(5);
        });
        rb6.setOnClickListener((v) -> {
            onCustomerNumSelected(6);
        });
        rb7.setOnClickListener((v) -> {
            onCustomerNumSelected(7);
        });
        rb8.setOnClickListener((v) -> {
            onCustomerNumSelected(8);
        });

        builder.setView(view);

        // customerNum and selectedSuggestion are read at click time, so the latest radio choice
        // and the latest tapped suggestion are what the listener gets.
        builder.setPositiveButton(R.string.dialogConfirmText, (di, i) -> _listener.onStreetPickupMultipleCustomersNumberSelected(customerNum, selectedSuggestion));
        builder.setNegativeButton(R.string.dialogCancelText, (di, i) -> _listener.onNegativeClick());

        return builder.create();
    }

    private class PlacesTaskNet extends AsyncTask<String, Void, JSONArray> {

        int thisRequest;

        public PlacesTaskNet() {
            thisRequest = currentRequest;
        }

        @Override
        protected JSONArray doInBackground(String... place) {
            // For storing data from web service
            JSONArray array = new JSONArray();

            try {
                // Runs on a background thread, so the blocking request below does not hold up the
                // UI.
                String baseURL = "http://" + NetCabSettings.getServiceHost() + "/NetCabAppServer.asmx/";
                Log.d("MobileCustomerRevGeo", "GetLocationByName: NETCAB Service");
                GetNearestAddressByName reqObj = new GetNearestAddressByName();
                reqObj.setAddress(place[0]);
                HttpRequest req = new HttpRequest(baseURL + reqObj.getType(), reqObj.toJson());
                Log.d("MobileCustomerRevGeo", "Received results: NETCAB Service");
                // The reply is a JSON object whose "d" member carries the suggestion array. Any
                // failure in building, sending or parsing is logged and leaves array empty, so
                // onPostExecute clears the list instead of receiving an exception.
                JSONObject j = new JSONObject(req.execute());
                array = j.getJSONArray("d");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return array;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            // Responses from superseded requests are dropped here, as is a result arriving after
            // the fragment has lost its context; in both cases the spinner is left for the newest
            // request to hide.
            if (thisRequest == currentRequest && getContext() != null) {
                if (result != null) {
                    resultList = new ArrayList<AddressSuggestion>(result.length());
                    listView.removeAllViews();
                    scrollView1.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            // The suggestion is added before its row is inflated, so an element
                            // missing Id, Street, Lat or Lon throws before either step and list
                            // indices stay aligned with row ids.
                            resultList.add(new AddressSuggestion(result.getJSONObject(i).getString("Id"), result.getJSONObject(i).getString("Street"), result.getJSONObject(i).getDouble("Lat"), result.getJSONObject(i).getDouble("Lon")));
                            final View item = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.suggestion_list_item, null);
                            listView.addView(item);

                            TextView tvAddress = (TextView) item.findViewById(R.id.tvAddress);
                            tvAddress.setText(result.getJSONObject(i).getString("Street"));
                            // The row id is the list index plus 1000; the third suggestion gets id
                            // 1002, and the click handler subtracts 1000 to find it again in
                            // resultList.
                            tvAddress.setId(resultList.size() - 1 + 1000);
                            tvAddress.setOnClickListener((v) -> {
                                isUserClick = true;
                                // Finds the tapped view itself by its own id, which gives the
                                // row's address text.
                                TextView tvAddress1 = (TextView) item.findViewById(v.getId());
                                autoCompView.setText(tvAddress1.getText().toString());
                                selectedSuggestion = resultList.get(v.getId() - 1000);
                                scrollView1.setVisibility(View.GONE);
                                // After a 20 ms delay the keyboard is hidden, and the dialog
                                // window's soft input mode is set to always hidden.
                                autoCompView.postDelayed(() -> {
                                    InputMethodManager imm = (InputMethodManager) getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
                                    if (getDialog().getWindow() != null) {
                                        getDialog().getWindow()
                                                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                    }
                                }, 20);
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}

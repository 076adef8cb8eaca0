/*
 * Shows a dialog where the driver types a text message for the call center or for a client and
 * sees earlier messages in a scrolling list. onCreate looks up the views and wires the buttons. If
 * it has run, the constructor fills the list through setView for the call-center tab or
 * setViewClient for the client tab. Each of those sets idShowingtab and calls
 * onDriverClientMessageListRequest, which binds the locally stored messages into that tab's
 * RecyclerView. The send button posts the typed text to the service messenger with a code chosen
 * by idShowingtab, saves it locally and closes the dialog, while onDriverClientMessageListResponse
 * can later swap the list for JSON entries.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.model.SmsMessage;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tab and mode state lives in fields that setView, setViewClient and the click handlers read and
 * overwrite, so the most recent of those calls decides which tab the send button targets.
 */
public class SMSToCallCenterDialog extends TaxiDialog {
    private static final String TAG = "AddressSignupDialog";
    private final Logger logger;
    /**
     * Messenger that the send button posts outgoing texts to.
     */
    private Messenger mService;
    /**
     * Copied from NetCabSettings on every setView call; it decides whether the text field is
     * shown.
     */
    private boolean editable = false;
    /**
     * Copied from NetCabSettings on every setView call; it decides whether the predefined-text
     * button is shown.
     */
    private boolean predefined = false;
    /**
     * True only for the duration of the setView call made by the predefined button, so that one
     * pass shows predefined texts instead of the message history.
     */
    private boolean displayPredefined = false;

    /**
     * Text of the last send attempt, read from the visible text field when send is pressed.
     */
    private String result = "";

    private AutoCompleteTextView autoCompView;
    private Button btnPredefined;
    private ProgressBar loading;
    /**
     * Predefined texts taken from Model when the predefined list is built; both that adapter's
     * count and its rows read it.
     */
    private String[] resultList;
    /**
     * Kept so the inflater and the input-method service can be fetched again after construction.
     */
    private Context ctx;
    LayoutInflater inflater;

    private LinearLayout llSmsTabButtons;
    private Button tvSmsTabClient, tvSmsTabCallCenter;
    private RecyclerView scrollView1, scrollViewClient;

    /**
     * Only ever set to 0 by setView (call-center tab) or 1 by setViewClient (client tab); the send
     * handler and the list binders branch on it.
     */
    private int idShowingtab = 0;

    /**
     * Set as replyTo on every outgoing message, so the service sends its answers to this
     * messenger.
     */
    private Messenger mServiceResponse;

    /**
     * drivetToClient picks which tab is filled first: false runs setView for the call-center tab,
     * true runs setViewClient for the client tab.
     */
    public SMSToCallCenterDialog(Context context, int themeResId, boolean cancelable, Messenger serviceMessenger, Messenger mServiceResponse, boolean drivetToClient) {
        super(context, themeResId, R.layout.dialog_sms_to_call_center, cancelable, TaxiDialogType.SendSMS);
        logger = LoggerFactory.getLogger("SMSToCallCenterDialog");

        ctx = context;
        mService = serviceMessenger;
        this.mServiceResponse = mServiceResponse;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The views are only looked up in onCreate, which TaxiDialog runs from show() in the
        // super constructor; if it was skipped, neither branch runs.
        if(!drivetToClient) {
            if(llSmsTabButtons != null)
                setView();
        } else {
            if(llSmsTabButtons != null)
                setViewClient();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both orientations have their own text field in the layout; the matching one becomes
        // autoCompView and the other is hidden, so later code only touches autoCompView.
        if(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            autoCompView = findViewById(R.id.actvSMS);
            autoCompView.setVisibility(View.VISIBLE);
            findViewById(R.id.actvSMSPortrait).setVisibility(View.GONE);

        } else {
            autoCompView = findViewById(R.id.actvSMSPortrait);
            autoCompView.setVisibility(View.VISIBLE);
            findViewById(R.id.actvSMS).setVisibility(View.GONE);
        }

        scrollView1 = findViewById(R.id.scrollView1);

        scrollViewClient = findViewById(R.id.scrollViewClient);
        // The client list starts hidden and only the tab listeners switch visibility between the
        // two lists.
        scrollViewClient.setVisibility(View.GONE);

        // Both lists get a layout manager here, before any adapter is attached.
        setUpRecyclerView(scrollView1);
        setUpRecyclerView(scrollViewClient);

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        Button btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(view -> {
            try {
                result = autoCompView.getText().toString();
                // Texts shorter than two characters are ignored and the dialog stays open; for
                // example "a" has length 1 and returns here.
                if(result.length() < 2) {
                    return;
                }

                // Tab 0 sends MSG_SMS_TO_CALL_CENTER and tab 1 sends MSG_SMS_TO_CLIENT, both with the
                // text as obj. Replies go to mServiceResponse.
                if (idShowingtab == 0) {
                    Message message = Message.obtain(null, NetCabService.MSG_SMS_TO_CALL_CENTER, result);
                    message.replyTo = mServiceResponse;
                    mService.send(message);
                    // A long confirmation toast is shown only when the configured company id
                    // equals 640.
                    if(NetCabSettings.getCompanyId() == 640)
                        Toast.makeText(getContext(), "Poruka poslana", Toast.LENGTH_LONG).show();
                } else if (idShowingtab == 1) {
                    Message message = Message.obtain(null, NetCabService.MSG_SMS_TO_CLIENT, result);
                    message.replyTo = mServiceResponse;
                    mService.send(message);
                }
                // This runs only after a send that did not throw, so a RemoteException skips both
                // the local save and the dismiss, leaving the typed text in place.
                new SmsMessage(result, SmsMessage.SenderType.Driver).saveNewMessage();
                this.dismiss();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });

        // These three are looked up after the listeners but still within onCreate, so they are set
        // before the constructor tests llSmsTabButtons and calls setView or setViewClient.
        llSmsTabButtons = findViewById(R.id.llSmsTabButtons);
        tvSmsTabCallCenter = findViewById(R.id.tvSmsTabCallCenter);
        tvSmsTabClient = findViewById(R.id.tvSmsTabClient);

        btnPredefined = findViewById(R.id.btnPredefined);
        // The flag is raised just for this call, so setView builds the predefined list and skips
        // reloading the history; it is lowered right after.
        btnPredefined.setOnClickListener(v -> {
            displayPredefined = true;
            setView();
            displayPredefined = false;
        });

        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
            // Closing marks all stored messages as read; a false result is only logged and the
            // dialog still closes.
            if(!SmsMessage.markAllMessagesAsRead())
                logger.warn("Messages could not be marked as read");
            this.dismiss();
        });

        Log.d(TAG, "onCreate() finished");
    }

    /**
     * A divider decoration is added only on the first call for a RecyclerView.
     */
    private void setUpRecyclerView(RecyclerView recyclerView) {
        // Each call installs a fresh layout manager, replacing any earlier one, while the guard
        // below keeps repeated calls from stacking dividers.
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        if(recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
    }

    private void setView() {
        Log.d(TAG, "setView() started");

        // If the inflater is missing it is fetched from the saved context and setView starts over,
        // so the steps below always run with an inflater set.
        if(inflater == null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setView();
            return;
        }

        // The tab listeners are attached again on every call; assigning a listener replaces the
        // previous one.
        setSmsTabOnClickEvents();

        editable = NetCabSettings.getEditableSms();
        predefined = NetCabSettings.getPredefinedSms();

        if(editable)
            autoCompView.setVisibility(View.VISIBLE);
        else
            autoCompView.setVisibility(View.GONE);

        Log.d(TAG, "editable: " + editable + ", predefined: " + predefined);

        // Hidden first and shown again only when predefined texts are enabled, so a settings
        // change takes effect on the next call.
        btnPredefined.setVisibility(View.GONE);
        if(predefined)
            btnPredefined.setVisibility(View.VISIBLE);

        // Both conditions are needed: predefined texts must be enabled and the call must come from
        // the predefined button.
        if(predefined && displayPredefined) {
            resultList = Model.predefinedSms;

            if(resultList != null)
                setUpRecyclerView(scrollView1);
            // Each row shows one predefined text aligned to the end; tapping it copies that text
            // into the text field instead of sending it.
            scrollView1.setAdapter(new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.suggestion_list_item, parent, false)) {
                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    LinearLayout parentLinearlayout = holder.itemView.findViewById(R.id.parentLinearlayout);
                    TextView itemTvAddress = holder.itemView.findViewById(R.id.tvAddress);
                    itemTvAddress.setPadding(40,40,40,40);
                    itemTvAddress.setTextColor(Color.BLACK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        itemTvAddress.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                    itemTvAddress.setText(resultList[position]);
                    parentLinearlayout.setGravity(Gravity.END);
                    itemTvAddress.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
                    itemTvAddress.setBackgroundResource(R.drawable.message_rounded_corners2);
                    itemTvAddress.setOnClickListener(view -> autoCompView.setText(resultList[position]));
                }

                @Override
                public int getItemCount() {
                    // A null predefined array gives an empty list instead of an exception.
                    return resultList != null ? resultList.length : 0;
                }
            });
        }

        // The keyboard is offered only when free typing is allowed and no predefined texts exist;
        // the request goes on the view's queue 100 ms after focus is asked for.
        if(editable && !predefined) {
            autoCompView.requestFocus();
            autoCompView.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(autoCompView, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        }

        // Switching to the call-center tab happens after the predefined adapter is attached, so
        // the send button targets the call center in both modes.
        idShowingtab = 0;
        // During the predefined pass the history is not loaded, so the predefined adapter just
        // attached stays on scrollView1.
        if(!displayPredefined)
            onDriverClientMessageListRequest();
    }

    /**
     * Client-tab counterpart of setView: it hides the predefined button and reloads the message
     * list into scrollViewClient.
     */
    private void setViewClient() {
        Log.d(TAG, "setViewClient() started");

        if(inflater == null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setViewClient();
            return;
        }

        setSmsTabOnClickEvents();

        btnPredefined.setVisibility(View.GONE);

        // Set before the request so onDriverClientMessageListRequest attaches its adapter to
        // scrollViewClient.
        idShowingtab = 1;

        onDriverClientMessageListRequest();
    }

    private void setSmsTabOnClickEvents() {
        // The tab bar is shown only when both messaging targets are enabled; otherwise it is
        // hidden and the tab chosen by the constructor stays fixed.
        if(NetCabSettings.getEnableSmsToClient() && NetCabSettings.getEnableSmsToCallCenter()) {
            llSmsTabButtons.setVisibility(View.VISIBLE);
            // Each tab button swaps which list is visible and rebuilds that tab, which also resets
            // idShowingtab for the send button.
            tvSmsTabCallCenter.setOnClickListener(view -> {
                scrollViewClient.setVisibility(View.GONE);
                scrollView1.setVisibility(View.VISIBLE);
                setView();
            });
            tvSmsTabClient.setOnClickListener(view -> {
                scrollViewClient.setVisibility(View.VISIBLE);
                scrollView1.setVisibility(View.GONE);
                setViewClient();
            });
        } else {
            llSmsTabButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every stored message, whichever tab is active, into the active tab's list and scrolls
     * to the newest entry.
     */
    private void onDriverClientMessageListRequest() {
        ArrayList<SmsMessage> smsMessageArrayList = SmsMessage.getAllMessages();

        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.suggestion_list_item, parent, false)) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                LinearLayout parentLinearlayout = holder.itemView.findViewById(R.id.parentLinearlayout);
                TextView itemTvAddress = holder.itemView.findViewById(R.id.tvAddress);
                itemTvAddress.setPadding(40,40,40,40);
                itemTvAddress.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    itemTvAddress.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);

                try {
                    SmsMessage message = smsMessageArrayList.get(position);
                    String msg = message.Text;
                    String time = message.ReceivedAtDateTime;

                    // The row text is the message at textsize30, then six newlines at textsize2 as
                    // a small gap, then the time at textsize15; the span ends are each string's
                    // own length.
                    Spannable messageSpan = new SpannableString(msg);
                    messageSpan.setSpan(new AbsoluteSizeSpan((int)(getContext().getResources().getDimension(R.dimen.textsize30))), 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Spannable timeSpan = new SpannableString(time);
                    timeSpan.setSpan(new AbsoluteSizeSpan((int)(getContext().getResources().getDimension(R.dimen.textsize15))), 0, time.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Spannable lineSpan = new SpannableString("\n\n\n\n\n\n");
                    lineSpan.setSpan(new AbsoluteSizeSpan((int)(getContext().getResources().getDimension(R.dimen.textsize2))), 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    itemTvAddress.setText(TextUtils.concat(messageSpan, lineSpan, timeSpan));

                    // Driver messages sit at the end side with one shape; other senders sit at the
                    // start side, with a different shape for unread ones.
                    if(message.Sender == SmsMessage.SenderType.Driver) {
                        parentLinearlayout.setGravity(Gravity.END);
                        itemTvAddress.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
                        itemTvAddress.setBackgroundResource(R.drawable.message_rounded_corners2);
                    }
                    else
                    {
                        parentLinearlayout.setGravity(Gravity.START);
                        if(message.Unread) {
                            itemTvAddress.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
                            itemTvAddress.setBackgroundResource(R.drawable.message_rounded_corners);
                            // The Unread flag is cleared on this object once the row is bound, so
                            // a later rebind of the same item draws it as read.
                            message.Unread = false;
                        } else {
                            itemTvAddress.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
                            itemTvAddress.setBackgroundResource(R.drawable.message_rounded_corners3);
                        }
                    }

                    // Tapping a message copies its text into the text field so it can be edited
                    // and sent.
                    itemTvAddress.setOnClickListener(view -> autoCompView.setText(message.Text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int getItemCount() {
                return smsMessageArrayList.size();
            }
        };

        if(idShowingtab == 1) {
            setUpRecyclerView(scrollViewClient);
            scrollViewClient.setAdapter(adapter);
            // Posted to run after the adapter is attached and scrolls to the last index; for 5
            // messages that is 4, and an empty list uses 0.
            scrollViewClient.post(() -> scrollViewClient.scrollToPosition(smsMessageArrayList.size() == 0 ? 0 : smsMessageArrayList.size() - 1));
        } else if(idShowingtab == 0) {
            setUpRecyclerView(scrollView1);
            scrollView1.setAdapter(adapter);
            scrollView1.post(() -> scrollView1.scrollToPosition(smsMessageArrayList.size() == 0 ? 0 : smsMessageArrayList.size() - 1));
        }
    }

    /**
     * Replaces the active tab's list with server entries from the response's JSON array; it
     * changes views, so it has to be called on the main thread.
     */
    public void onDriverClientMessageListResponse(final DriverCommunicationProtocolMessage.DCPMDriverClientSMSListResponse dcpmDriverClientSMSListResponse) {
        // An empty array leaves the current list untouched instead of clearing it.
        if(dcpmDriverClientSMSListResponse.messages.length() > 0) {

            if(idShowingtab == 1) {
                setUpRecyclerView(scrollViewClient);

                // Rows read their JSON entry lazily at bind time, so the response array must stay
                // unchanged while this adapter is attached.
                scrollViewClient.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.suggestion_list_item, parent, false)) {
                            @Override
                            public String toString() {
                                return super.toString();
                            }
                        };
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        TextView itemTvAddress = holder.itemView.findViewById(R.id.tvAddress);
                        try {
                            JSONObject jsonObject = dcpmDriverClientSMSListResponse.messages.getJSONObject(position);
                            int smsType = jsonObject.getInt("SmsType");
                            String smsMessage = jsonObject.getString("SmsMessage");
                            itemTvAddress.setText(smsMessage);
                            // Type 4 aligns the text to the end and type 3 to the start; any other
                            // type keeps the gravity of the recycled view.
                            if (smsType == 4)
                                itemTvAddress.setGravity(Gravity.END);
                            else if (smsType == 3)
                                itemTvAddress.setGravity(Gravity.START);
                            itemTvAddress.setOnClickListener(view -> autoCompView.setText(smsMessage));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return dcpmDriverClientSMSListResponse.messages.length();
                    }
                });
            } else if(idShowingtab == 0) {
                // Same binding as the client branch, but attached to the call-center list.
                setUpRecyclerView(scrollView1);

                scrollView1.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.suggestion_list_item, parent, false)) {
                            @Override
                            public String toString() {
                                return super.toString();
                            }
                        };
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        TextView itemTvAddress = holder.itemView.findViewById(R.id.tvAddress);
                        try {
                            JSONObject jsonObject = dcpmDriverClientSMSListResponse.messages.getJSONObject(position);
                            int smsType = jsonObject.getInt("SmsType");
                            String smsMessage = jsonObject.getString("SmsMessage");
                            itemTvAddress.setText(smsMessage);
                            if (smsType == 4)
                                itemTvAddress.setGravity(Gravity.END);
                            else if (smsType == 3)
                                itemTvAddress.setGravity(Gravity.START);
                            itemTvAddress.setOnClickListener(view -> autoCompView.setText(smsMessage));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return dcpmDriverClientSMSListResponse.messages.length();
                    }
                });
            }
        }
    }
}

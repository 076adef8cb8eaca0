/*
 * Shows one auction's order details in a dialog and lets the driver bid on it by picking a pickup
 * time. bindData copies fields from the Auction into the views, hiding rows whose value is missing
 * or whose setting is off, and builds the list of minute values that label up to ten radio buttons
 * split over two groups. Picking a button goes through the shared checked-change listener to
 * changeAuctionStatus, which saves the minutes in shared preferences, marks the auction selected
 * and tells the AuctionDetailInterface listener. The tick icon undoes a selection through
 * auctionDeclined, and the reject icon drops the auction from Model.auctions and closes the
 * dialog.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Auction;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AuctionDetailDialog extends TaxiDialog {
    TextView address;
    TextView customerDestination;
    LinearLayout customerDestinationLayout;
    TextView remark;
    LinearLayout remarkLayout;
    TextView timeToTarget;
    LinearLayout timeToTargetLayout;
    TextView company;
    LinearLayout companyLayout;
    TextView preorderTime;
    LinearLayout preorderTimeLayout;
    TextView category;
    LinearLayout categoryLayout;
    TextView customerNumber;
    LinearLayout customerNumberLayout;
    /**
     * Two radio groups that together hold the ten time buttons; the checked-change listener clears
     * the other group so only one button appears checked across both.
     */
    RadioGroup rgOne, rgTwo;
    /**
     * One listener shared by every time button; it is built in onCreate and attached to the shown
     * buttons in bindData.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    RadioButton radio1, radio2, radio3, radio4, radio5, radio6, radio7, radio8, radio9, radio10;
    ConstraintLayout auctionTimeSelectionButtonsParentView;
    ConstraintLayout llLicitationTimeContainer;
    private Button btnClose;
    ImageView ivTick,ivCircle,ivAuctionReject;
    private Context context;
    /**
     * Shared preferences file where changeAuctionStatus stores the chosen pickup minutes.
     */
    private String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;
    private Auction auction;
    /**
     * Receives auctionStatusChange when a time is picked and auctionDeclined when the tick is
     * tapped.
     */
    private AuctionDetailInterface _listener;
    /**
     * Minute values behind the time buttons, indexed by button position so radio1 reads index 0
     * and radio10 reads index 9.
     */
    private ArrayList<Integer> dispatchTimes;
    RelativeLayout rlLicitationSelectables;

    /**
     * Keeps the auction, the context used to open shared preferences, and the listener that is
     * told about selections.
     */
    public AuctionDetailDialog(Context context, Auction auction,AuctionDetailInterface listener) {
        super(context, 0, R.layout.auction_detail, true, TaxiDialog.TaxiDialogType.AuctionDetail);
        this.auction = auction;
        this.context = context;
        this._listener = listener;
        // bindData reads the view fields and attaches onCheckedChangeListener that onCreate
        // assigned when the dialog showed; a dialog kept from showing (during a ride, or while
        // another auction's details show) has none and stays empty.
        if (address != null)
            bindData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ivTick = findViewById(R.id.image_tick);
        ivCircle = findViewById(R.id.image_circle);
        ivAuctionReject = findViewById(R.id.ivAuctionReject);
        address = findViewById(R.id.tvAuctionAddress);
        customerDestination = findViewById(R.id.tvAuctionDestinationAddress);
        customerDestinationLayout = findViewById(R.id.llAuctionDestinationAddress);
        remark = findViewById(R.id.tvAuctionRemark);
        remarkLayout = findViewById(R.id.llAuctionRemark);
        timeToTarget = findViewById(R.id.tvAuctionTimeToTarget);
        timeToTargetLayout = findViewById(R.id.llAuctionTimeToTarget);
        company = findViewById(R.id.tvAuctionOrderCompany);
        companyLayout = findViewById(R.id.llAuctionOrderCompany);
        preorderTime = findViewById(R.id.tvAuctionPreorderTime);
        preorderTimeLayout = findViewById(R.id.llAuctionPreorderTime);
        category = findViewById(R.id.tvAuctionCategory);
        categoryLayout = findViewById(R.id.llAuctionCategory);
        customerNumber = findViewById(R.id.tvCustomerNumber);
        customerNumberLayout = findViewById(R.id.llCustomerNumber);
        llLicitationTimeContainer = findViewById(R.id.llLicitationTimeContainer);
        auctionTimeSelectionButtonsParentView = findViewById(R.id.auctionTimeSelectionButtonsParentView);
        rlLicitationSelectables = findViewById(R.id.rlLicitationSelectables);

        // Either setting hides the selectables block; the null check lets the layout go without
        // this view.
        if (rlLicitationSelectables!=null && (NetCabSettings.getEnableMultipleCustomerPerVehicle()|| NetCabSettings.getEnableNewAuctionDisplay()))
        {
            rlLicitationSelectables.setVisibility(View.GONE);
        }
        rgOne = findViewById(R.id.rgOne);
        rgTwo = findViewById(R.id.rgTwo);
        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);
        radio3 = findViewById(R.id.radio3);
        radio4 = findViewById(R.id.radio4);
        radio5 = findViewById(R.id.radio5);
        radio6 = findViewById(R.id.radio6);
        radio7 = findViewById(R.id.radio7);
        radio8 = findViewById(R.id.radio8);
        radio9 = findViewById(R.id.radio9);
        radio10 = findViewById(R.id.radio10);


       onCheckedChangeListener =  (compoundButton, checked) -> {
            // Only a button becoming checked acts; the clearCheck calls below uncheck buttons in
            // the other group, which fires this listener again with checked false and is ignored.
            if (checked) {
                int selectedRadioButtonId = compoundButton.getId();
                int timePosition = 0;
                switch (selectedRadioButtonId) {
                    case R.id.radio1:
                        timePosition = 0;
                        // timePosition is both the index into dispatchTimes and the position
                        // stored on the auction; for example radio4 sends dispatchTimes.get(3)
                        // with position 3.
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        // radio1 to radio3 clear rgTwo and radio4 to radio10 clear rgOne, because
                        // a RadioGroup keeps only its own buttons exclusive.
                        rgTwo.clearCheck();
                        break;
                    case R.id.radio2:
                        timePosition = 1;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgTwo.clearCheck();
                        break;
                    case R.id.radio3:
                        timePosition = 2;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgTwo.clearCheck();
                        break;
                    case R.id.radio4:
                        timePosition = 3;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;
                    case R.id.radio5:
                        timePosition = 4;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;

                    case R.id.radio6:
                        timePosition = 5;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;

                    case R.id.radio7:
                        timePosition = 6;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;
                    case R.id.radio8:
                        timePosition = 7;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;
                    case R.id.radio9:
                        timePosition = 8;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;
                    case R.id.radio10:
                        timePosition = 9;
                        changeAuctionStatus(auction, dispatchTimes.get(timePosition),timePosition);
                        rgOne.clearCheck();
                        break;
                }
                // With the new auction display the dialog closes as soon as a time is picked.
                if (NetCabSettings.getEnableNewAuctionDisplay())
                {
                    dismiss();
                }

            }
        };
        btnClose = (Button) findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // The default list of 0 to 9 is used only when bindData has not filled dispatchTimes yet;
        // bindData always builds a fresh list.
        if (dispatchTimes == null) {
            dispatchTimes = new ArrayList<>();
            for (int i = 0; i < 10; i++)
                dispatchTimes.add(i);
        }
    }

    private void bindData() {
        // The optional rows below share one rule: a null value hides the whole row layout,
        // otherwise its text is set; these rows are hidden here but never made visible again.
        address.setText(auction.getAddress());

        String destinationAddress = auction.getCustomerDestination();
        // The destination row is hidden when the setting is off, when no destination is given, or
        // for company id 300.
        if (!NetCabSettings.getEnableDestinationInAuction())
            customerDestinationLayout.setVisibility(View.GONE);
        else if (destinationAddress == null || NetCabSettings.getCompanyId() == 300)
            customerDestinationLayout.setVisibility(View.GONE);
        else
            customerDestination.setText(destinationAddress);

        String rem = auction.getRemark();
        if (!NetCabSettings.getEnableNoteInAuction())
            remarkLayout.setVisibility(View.GONE);
        else if (rem == null)
            remarkLayout.setVisibility(View.GONE);
        else
            remark.setText(rem);

        String time = auction.getTimeToTarget();
        if (time == null)
            timeToTargetLayout.setVisibility(View.GONE);
        else
            timeToTarget.setText(time);

        String com = auction.getCompany();
        if (com == null)
            companyLayout.setVisibility(View.GONE);
        else
            company.setText(com);

        String date = auction.getPreorderTime();
        if (date == null)
            preorderTimeLayout.setVisibility(View.GONE);
        else
            preorderTime.setText(date);

        String auctionCategory = auction.getCategory();
        if (auctionCategory == null)
            categoryLayout.setVisibility(View.GONE);
        else
            category.setText(auctionCategory);

        // The tick shows only for an auction that is already selected; tapping it declines. With
        // the hide setting on, both the tick and the circle behind it are hidden.
        if (!NetCabSettings.getHideAuctionTick())
        {
            if (auction.isSelected()) {
                ivTick.setVisibility(View.VISIBLE);
                // Declining clears the selected flag and both radio groups, then reports the
                // previously selected time to the listener before hiding the tick.
                ivTick.setOnClickListener(view -> {
                    auction.setSelected(false);
                    rgOne.clearCheck();
                    rgTwo.clearCheck();
                    _listener.auctionDeclined(auction.getId(), auction.getTimeSelected());
                    ivTick.setVisibility(View.GONE);
                });
            }
            else
                ivTick.setVisibility(View.GONE);
        }
        else
        {
            ivTick.setVisibility(View.GONE);
            ivCircle.setVisibility(View.GONE);
        }
        // When rejecting is enabled, the reject icon removes this auction from the shared
        // Model.auctions list and closes the dialog; _listener is not called on this path.
        if(NetCabSettings.getEnableAuctionRejectable()){
            ivAuctionReject.setVisibility(View.VISIBLE);
            ivAuctionReject.setOnClickListener(view -> {
                Model.auctions.remove(auction);
                dismiss();
            });
        }
        else{
            ivAuctionReject.setVisibility(View.GONE);
        }

        // Up to 10 dispatch times not above the maximum pickup time, padded with consecutive minutes
        int maxPickup = auction.getLicMaxPickupTime();
        dispatchTimes = new ArrayList<>();
        // A maximum of -1 skips the filtering, and the list falls back to 1 to 10 minutes.
        if(maxPickup != -1) {
            if (Model._allDispatchTimes != null) {
                // Walks the global list from its end, keeping values at or below the maximum until
                // ten are held, so the kept values are the last qualifying ones. Example: list [2,
                // 4, 6, 8, 10, 15] with maximum 8 gives 8, 6, 4, 2.
                for (int i = Model._allDispatchTimes.size() - 1; i > -1; i--) {
                    if (Model._allDispatchTimes.get(i) <= maxPickup) {
                        if (dispatchTimes.size() < 10)
                            dispatchTimes.add(Model._allDispatchTimes.get(i));
                    }
                }

                // Reversing restores the global list's order, so the example becomes [2, 4, 6, 8].
                Collections.reverse(dispatchTimes);
                if(dispatchTimes.size() < 10) {
                    // Padding continues from the last kept value, or from 0 when nothing
                    // qualified, adding one minute at a time until ten entries exist; the example
                    // becomes [2, 4, 6, 8, 9, 10, 11, 12, 13, 14].
                    int head = dispatchTimes.isEmpty() ? 0 : dispatchTimes.get(dispatchTimes.size()-1);
                    while(true) {
                        dispatchTimes.add(++head);
                        if(dispatchTimes.size() >= 10)
                            break;
                    }
                }
            } else {
                // Without a global dispatch time list the buttons read 1 to 10 minutes.
                for (int i = 0; i < 10; i++)
                    dispatchTimes.add(i + 1);
            }
        } else {
            for (int i = 0; i < 10; i++)
                dispatchTimes.add(i + 1);
        }
        // Times carried by the auction itself replace the computed list entirely; they can hold
        // fewer than ten entries, which is why the buttons from radio2 on are shown only when
        // their index exists, and entries past the tenth get no button.
        if(auction.getAuctionTimes().size() > 0){
            dispatchTimes = auction.getAuctionTimes();
        }
        // radio1 always reads index 0; radio2 to radio5 are shown only when the list has their entry.
        radio1.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(0)));
        radio1.setOnCheckedChangeListener(onCheckedChangeListener);

        // Each further button gets its label and the shared listener only when the list is long
        // enough, and is hidden otherwise.
        if (dispatchTimes.size() >= 2) {
            radio2.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(1)));
            radio2.setOnCheckedChangeListener(onCheckedChangeListener);
            radio2.setVisibility(View.VISIBLE);
        } else {
            radio2.setVisibility(View.GONE);
        }

        if (dispatchTimes.size() >= 3) {
            radio3.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(2)));
            radio3.setOnCheckedChangeListener(onCheckedChangeListener);
            radio3.setVisibility(View.VISIBLE);
        } else {
            radio3.setVisibility(View.GONE);
        }

        if (dispatchTimes.size() >= 4) {
            radio4.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(3)));
            radio4.setOnCheckedChangeListener(onCheckedChangeListener);
            radio4.setVisibility(View.VISIBLE);
        } else {
            radio4.setVisibility(View.GONE);
        }

        if (dispatchTimes.size() >= 5) {
            radio5.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(4)));
            radio5.setOnCheckedChangeListener(onCheckedChangeListener);
            radio5.setVisibility(View.VISIBLE);
        } else {
            radio5.setVisibility(View.GONE);
        }

        // From the sixth entry on, the second group is needed; with five or fewer entries the
        // whole rgTwo group is hidden along with radio6.
        if (dispatchTimes.size() >= 6) {
            radio6.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(5)));
            radio6.setOnCheckedChangeListener(onCheckedChangeListener);
            rgTwo.setVisibility(View.VISIBLE);
        }
        else{
            rgTwo.setVisibility(View.GONE);
            radio6.setVisibility(View.GONE);
        }
        if (dispatchTimes.size() >= 7) {
            radio7.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(6)));
            radio7.setOnCheckedChangeListener(onCheckedChangeListener);
            radio7.setVisibility(View.VISIBLE);
        } else {
            radio7.setVisibility(View.GONE);
        }
        if (dispatchTimes.size() >= 8) {
            radio8.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(7)));
            radio8.setOnCheckedChangeListener(onCheckedChangeListener);
            radio8.setVisibility(View.VISIBLE);
        } else {
            radio8.setVisibility(View.GONE);
        }
        if (dispatchTimes.size() >= 9) {
            radio9.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(8)));
            radio9.setOnCheckedChangeListener(onCheckedChangeListener);
            radio9.setVisibility(View.VISIBLE);
        } else {
            radio9.setVisibility(View.GONE);
        }
        if (dispatchTimes.size() >= 10) {
            radio10.setText(String.format(Locale.UK,"%d min",dispatchTimes.get(9)));
            radio10.setOnCheckedChangeListener(onCheckedChangeListener);
            radio10.setVisibility(View.VISIBLE);
        } else {
            radio10.setVisibility(View.GONE);
        }
        // When time selection is turned off, both time containers are hidden, but the buttons
        // above are still labelled and wired.
        if(!NetCabSettings.getAuctionTimeSelectable()){
            llLicitationTimeContainer.setVisibility(View.GONE);
            auctionTimeSelectionButtonsParentView.setVisibility(View.GONE);
        }
        // A customer number of -1 or below hides its row; any other value is shown as plain
        // digits.
        if (auction.getCustomerNumber() > -1) {
            customerNumber.setText(String.valueOf(auction.getCustomerNumber()));
            customerNumberLayout.setVisibility(View.VISIBLE);
        } else {
            customerNumberLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the id of the auction this dialog shows.
     */
    public long getId()
    {
        return auction.getId();
    }

    /**
     * Records a time pick: saves the minutes, marks the auction selected the first time, stores
     * the position and minutes on the auction, and notifies the listener. It runs for every pick,
     * so changing from one time to another sends a new auctionStatusChange each time.
     */
    private void changeAuctionStatus(Auction auctionItem, int time,int timePosition){
        SharedPreferences mSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        // The key holds only the latest pick across all auctions; each call overwrites it.
        editor.putInt("estimatedPickupTime",time);
        // apply writes the preference in the background, so the call does not wait for the disk
        // write.
        editor.apply();
        // Here the tick click handler is installed only on the first selection; bindData installs
        // it for an auction that was already selected.
        if(!auctionItem.isSelected()) {
            auctionItem.setSelected(true);
            if (!NetCabSettings.getHideAuctionTick())
            {
                ivTick.setVisibility(View.VISIBLE);
                // This decline handler does the same as the one in bindData, so a tick shown after
                // a first pick works like one shown for a preselected auction.
                ivTick.setOnClickListener(view -> {
                    auctionItem.setSelected(false);
                    rgOne.clearCheck();
                    rgTwo.clearCheck();
                    _listener.auctionDeclined(auctionItem.getId(), auctionItem.getTimeSelected());
                    ivTick.setVisibility(View.GONE);
                });
            }
        }
        // The position and minutes are stored before the listener is told, so auctionDeclined
        // later reads the same time through getTimeSelected.
        auctionItem.setTimeSelected(timePosition, time);
        _listener.auctionStatusChange(auctionItem.getId(),time);
        // Logs each status change with the auction id and minutes for debugging.
        NetCabService.log.debug("AUCTION -- auctionStatusChange("+auctionItem.getId()+", "+time+")");

    }
}

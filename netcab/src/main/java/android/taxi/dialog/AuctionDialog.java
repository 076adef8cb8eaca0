/*
 * Shows the pending auctions from Model.auctions in a vertical RecyclerView, with a count and an
 * optional button for distance settings. The constructor wires every view at once, and the adapter
 * gets the shared Model.auctions list. The three IAuctionDialog callbacks each redraw the whole
 * list and refresh the count from that shared list. Clicking an item scrolls the list to it.
 * Removing the last auction closes the dialog.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List of all pending auctions with a live count; it closes itself when the last one is removed.
 */
public class AuctionDialog extends TaxiDialog implements IAuctionDialog {
    private final String TAG = "AuctionDialog";
    private RecyclerView auctionListView = null;
    private AuctionArrayAdapter auctionArray;
    private Button closeButton,auctionDistanceSettingButton;
    /**
     * Both callbacks are passed on to the adapter unchanged; the dialog itself never calls them.
     */
    private AuctionAcceptanceInterface acceptanceInterface;
    private AuctionArrayInterface listener;

    public AuctionDialog(Context context, int theme, AuctionArrayInterface callback, AuctionAcceptanceInterface acceptanceInterface) {
        super(context, theme, R.layout.auction_list, true, TaxiDialogType.AuctionList);
        // Touching outside the dialog or pressing back also dismisses it, as the close button
        // does.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        listener = callback;
        this.acceptanceInterface = acceptanceInterface;
        // setUpViews looks up views from the constructor, so it relies on the layout given to the
        // superclass already being in place.
        setUpViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing is added here, because the views were already bound in the constructor.
        super.onCreate(savedInstanceState);
    }


    private void setUpViews()
    {
        closeButton = (Button) findViewById(R.id.btnClose);
        if (closeButton != null)
            closeButton.setOnClickListener(view -> dismiss());

        auctionDistanceSettingButton = (Button) findViewById(R.id.auctionDistanceSettingButton);
        if(auctionDistanceSettingButton != null) {
            // Visibility follows the setting each time a dialog is built. When the button is
            // hidden, both buttons keep their layout parameters and this one gets no click
            // listener.
            auctionDistanceSettingButton.setVisibility(NetCabSettings.getAuctionDistanceSettingsEnabled() ? View.VISIBLE : View.GONE);
            // Equal weight 1 on both buttons makes them share the row equally; this applies only
            // when both exist and the distance button is visible.
            if (closeButton != null && auctionDistanceSettingButton.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                closeButton.setLayoutParams(params);
                auctionDistanceSettingButton.setLayoutParams(params);
                auctionDistanceSettingButton.setOnClickListener(view -> openAuctionDistanceSettingsDialog());
            }
        }
        auctionListView = findViewById(R.id.lvAuctionList);
        // Clicking an item scrolls it into view; a failed scroll is only logged.
        auctionArray = new AuctionArrayAdapter(getContext(), Model.auctions, listener, acceptanceInterface, position -> {
            if(auctionArray!= null) {
                try {
                    auctionListView.scrollToPosition(position);
                }catch (Exception e)
                {
                    Log.d(TAG, "setUpViews: Failed scrolling to clicked item in adapter");
                }
            }
        });
        int maxPickup = -1;
        if (Model.auctions.size() > 0)
            maxPickup = Model.auctions.get(Model.auctions.size()-1).getLicMaxPickupTime();
        if(maxPickup != -1) {
            ArrayList<Integer> dispatchTimes = new ArrayList<>();
            if (Model._allDispatchTimes != null) {
                for (int i = Model._allDispatchTimes.size() - 1; i > -1; i--) {
                    if (Model._allDispatchTimes.get(i) <= maxPickup) {
                        if (dispatchTimes.size() < 10)
                            dispatchTimes.add(Model._allDispatchTimes.get(i));
                    }
                }

                Collections.reverse(dispatchTimes);
                if(dispatchTimes.size() < 10) {
                    int head = dispatchTimes.isEmpty() ? 0 : dispatchTimes.get(dispatchTimes.size()-1);
                    while(true) {
                        dispatchTimes.add(++head);
                        if(dispatchTimes.size() >= 10)
                            break;
                    }
                }
            } else {
                for (int i = 0; i < 10; i++)
                    dispatchTimes.add(i + 1);
            }
        }
        // The layout manager gives the vertical list and is attached before the adapter.
        auctionListView.setLayoutManager(new LinearLayoutManager(auctionListView.getContext()));
        auctionListView.setAdapter(auctionArray);
    }

    @Override
    public void auctionRemoved()
    {
        // The whole list is redrawn, since this callback carries no position for the removed
        // auction.
        auctionArray.notifyDataSetChanged();
        updateAuctionCount();
        // A null list skips the dismiss; only an empty list closes the dialog.
        if (Model.auctions != null && Model.auctions.size() == 0)
            dismiss();
    }

    @Override
    public void newAuctionPending()
    {
        auctionArray.notifyDataSetChanged();
        updateAuctionCount();
    }

    @Override
    public void auctionStatusChanged()
    {
        // A status change also recounts, though the count depends only on the list size.
        auctionArray.notifyDataSetChanged();
        updateAuctionCount();
    }

    private void updateAuctionCount()
    {
        // The count view is looked up on each call, so a layout without it just leaves the count
        // unset. A null auction list shows 0.
        TextView awCount = findViewById(R.id.tvAuctionCount);
        if (awCount != null)
            awCount.setText( Model.auctions == null ? "0" : String.valueOf(Model.auctions.size()));
    }

    private void openAuctionDistanceSettingsDialog() {
       // Builds the settings dialog with the app's current theme; nothing from it is kept or read
       // back here.
       new AuctionDistanceSettingsDialog(getContext(), AndroidTaxiActivity.getAppTheme(), true, TaxiDialogType.AuctionDistanceSettingsDialog);

    }
}

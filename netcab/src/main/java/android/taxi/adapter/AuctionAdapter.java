/*
 * Binds auction rows in a RecyclerView, each with a pickup address, an optional destination, note
 * and categories, and up to ten radio buttons of dispatch times to bid with. refreshDataSet keeps
 * the full list and shows a filtered copy holding one selected stand, all known stands, or
 * everything; setSelectedStand and refreshStands run that filter again. Pressing a time marks the
 * auction selected, stores the time and its position, and reports it through the
 * AuctionArrayInterface listener. The checkbox and the detail dialog report declines through the
 * acceptance interface. Times come from the auction itself when it has any, otherwise from the
 * shared Model dispatch times capped by the auction's maximum pickup time.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.taxi.dialog.AuctionDetailDialog;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AuctionAdapter extends RecyclerView.Adapter<AuctionViewHolder> {

    private static final String TAG = "AuctionAdapter";

    /**
     * The list actually shown; getItemCount and onBindViewHolder index into it.
     */
    private List<Auction> mAuctions;
    /**
     * The last list passed to refreshDataSet before filtering, kept so refreshStands can filter it
     * again.
     */
    private List<Auction> mAllAuctions;
    private AuctionAcceptanceInterface mAcceptanceInterface;
    /**
     * Stands used by the all-stands filter, matched by Title.
     */
    private ArrayList<Stand> mStands;
    /**
     * Filter choice: a positive IdStand shows one stand, a negative one shows every stand in
     * mStands, and null or an id of zero shows every auction.
     */
    private Stand mSelectedStand;
    private AuctionArrayInterface _listener;

    /**
     * Read only by the all-stands filter: when true, auctions with an empty stand are kept as
     * well.
     */
    private boolean showAuctionsWithNoStandAssigned;

    /**
     * Keeps the given list as the full list and filters it at once, with a new Stand as the
     * initial selection.
     */
    public AuctionAdapter(List<Auction> dataSet, ArrayList<Stand> stands, AuctionAcceptanceInterface acceptanceInterface, AuctionArrayInterface listener, boolean showNoStands) {
        mAuctions = dataSet;

        mStands = stands;

        mSelectedStand = new Stand();
        mAcceptanceInterface = acceptanceInterface;

        _listener = listener;

        showAuctionsWithNoStandAssigned = showNoStands;

        refreshDataSet(mAuctions);
    }

    /**
     * Same as the full constructor, with auctions that have no stand left out of the all-stands
     * filter.
     */
    public AuctionAdapter(List<Auction> dataSet, ArrayList<Stand> stands, AuctionAcceptanceInterface acceptanceInterface, AuctionArrayInterface listener) {
        this(dataSet, stands, acceptanceInterface, listener, false);
    }

    public void refreshStands(ArrayList<Stand> stands) {
        mStands = stands;
        // This refilters the last unfiltered list, so auctions dropped earlier can come back.
        refreshDataSet(mAllAuctions);
    }

    /**
     * Stores dataSet as the full list, narrows it by mSelectedStand and redraws every row. Stands
     * match by exact string comparison of the auction's stand with a stand Title; for example, a
     * selected stand with id 5 and title A keeps only auctions whose stand is A.
     */
    public void refreshDataSet(List<Auction> dataSet) {
        mAllAuctions = dataSet;

        List<Auction> filteredList;

        if(mSelectedStand != null && mSelectedStand.IdStand > 0) {
            filteredList = new ArrayList<>();
            for (int i = 0; i < dataSet.size(); i++) {
                if (dataSet.get(i).getStand().compareTo(mSelectedStand.Title) == 0) {
                    filteredList.add(dataSet.get(i));
                }
            }
            dataSet = filteredList;
        } else if (mSelectedStand != null && mSelectedStand.IdStand < 0) {
            filteredList = new ArrayList<>();
            for(int i = 0; i < dataSet.size(); i ++) {
                // An auction passes when its stand equals the Title of a stand in mStands. An
                // auction with an empty stand is added at most once, guarded by contains, and only
                // when the flag is set. With an empty mStands nothing passes, not even auctions
                // without a stand.
                for(int j = 0; j < mStands.size(); j ++) {
                    if(dataSet.get(i).getStand().compareTo(mStands.get(j).Title) == 0) {
                        filteredList.add(dataSet.get(i));
                    } else if(showAuctionsWithNoStandAssigned && dataSet.get(i).getStand().length() <= 0 && !filteredList.contains(dataSet.get(i))){
                        filteredList.add(dataSet.get(i));
                    }
                }
            }
            dataSet = filteredList;
        }

        Log.d(TAG, "refreshDataSet auction size is " + dataSet.size());
        mAuctions = dataSet;
        // A full redraw, since the filtered list may differ at any position.
        notifyDataSetChanged();
    }

    public void setSelectedStand(List<Auction> dataSet, Stand selectedStand) {
        // The selection is stored first so that refreshDataSet filters by it.
        mSelectedStand = selectedStand;
        refreshDataSet(dataSet);
    }

    @Override
    public AuctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auction, parent, false);
        return new AuctionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AuctionViewHolder holder, int position) {
        // position indexes the filtered list, not the full one.
        final Auction auction = mAuctions.get(position);

        holder.tvAddress.setText(auction.getAddress());
        String destination = auction.getCustomerDestination();
        if(destination != null && NetCabSettings.getEnableDestinationInAuction() && auction.getCustomerDestination().length() > 0) {
            holder.tvDestination.setVisibility(View.VISIBLE);
            holder.tvDestination.setText(auction.getCustomerDestination());
        } else {
            holder.tvDestination.setVisibility(View.GONE);
        }
        holder.tvDestination.setText(auction.getCustomerDestination());

        if(auction.getRemark() != null && NetCabSettings.getEnableNoteInAuction() && auction.getRemark().length() > 0) {
            holder.tvNote.setText(auction.getRemark());
            holder.tvNote.setVisibility(View.VISIBLE);
            holder.tvNoteTag.setVisibility(View.VISIBLE);
            holder.dividerNotes.setVisibility(View.VISIBLE);
        } else {
            holder.tvNote.setVisibility(View.GONE);
            holder.tvNoteTag.setVisibility(View.GONE);
            holder.dividerNotes.setVisibility(View.GONE);
        }

        if(NetCabSettings.showCategoriesInAuctionDetails() && auction.getCategory() != null && auction.getCategory().length() > 0) {
            holder.tvCategories.setText(auction.getCategory());
            holder.tvCategories.setVisibility(View.VISIBLE);
            holder.tvCategoriesTag.setVisibility(View.VISIBLE);
            holder.dividerCategories.setVisibility(View.VISIBLE);
        } else {
            holder.tvCategories.setVisibility(View.GONE);
            holder.tvCategoriesTag.setVisibility(View.GONE);
            holder.dividerCategories.setVisibility(View.GONE);
        }

        holder.cbApplied.setChecked(auction.isSelected());

        // On a recycled holder this clears the last bound auction's times, then a selected
        // auction's own time is checked again. Listeners act only on a press, so neither bids.
        holder.rgOne.clearCheck();
        holder.rgTwo.clearCheck();
        if(auction.isSelected()) {
            // getTimeSelected is the 0-9 position stored by changeAuctionStatus, so it re-checks
            // the radio the user pressed; it must stay within 0-9 to index this array.
            new RadioButton[]{holder.radio1, holder.radio2, holder.radio3, holder.radio4, holder.radio5,
                    holder.radio6, holder.radio7, holder.radio8, holder.radio9, holder.radio10}[auction.getTimeSelected()].setChecked(true);
        }

        /* Set onCheckedChangeListener */
        holder.onCheckedChangeListener = (buttonView, isChecked) -> {
            // The programmatic setChecked and clearCheck calls in this method also fire the
            // listener but fail the isPressed test. The lambda reads holder.dispatchTimes at press
            // time, so it sees the list assigned later in this bind.
            if (isChecked && buttonView.isPressed()) {
                // Radios 1-3 clear rgTwo and radios 4-10 clear rgOne, so only one time stays
                // checked across both groups. Each case passes the time at its position together
                // with that position.
                switch (buttonView.getId()) {
                    case R.id.radio1:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(0), 0);
                        holder.rgTwo.clearCheck();
                        break;
                    case R.id.radio2:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(1), 1);
                        holder.rgTwo.clearCheck();
                        break;
                    case R.id.radio3:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(2), 2);
                        holder.rgTwo.clearCheck();
                        break;
                    case R.id.radio4:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(3), 3);
                        holder.rgOne.clearCheck();
                        break;
                    case R.id.radio5:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(4), 4);
                        holder.rgOne.clearCheck();
                        break;
                    case R.id.radio6:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(5), 5);
                        holder.rgOne.clearCheck();
                        break;
                    case R.id.radio7:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(6), 6);
                        holder.rgOne.clearCheck();
                        break;
                    case R.id.radio8:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(7), 7);
                        holder.rgOne.clearCheck();
                        break;
                    case R.id.radio9:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(8), 8);
                        holder.rgOne.clearCheck();
                        break;
                    case R.id.radio10:
                        changeAuctionStatus(auction, holder.dispatchTimes.get(9), 9);
                        holder.rgOne.clearCheck();
                        break;
                }
            }
        };

        /* Calculate dispatch times */
        int maxPickUpTime = auction.getLicMaxPickupTime();
        // A fresh list per bind, so a recycled holder keeps no times from its previous auction.
        holder.dispatchTimes = new ArrayList<>();

        // A maximum of -1, or no shared dispatch times, gives the fixed times 1 to 10.
        if(maxPickUpTime != -1) {
            if(Model._allDispatchTimes != null) {
                // Walking from the end keeps the last ten times that do not exceed the maximum,
                // and the reverse below restores their order. Example: shared times 1 to 12 with a
                // maximum of 15 keep [3..12], and no padding is needed.
                for (int i = Model._allDispatchTimes.size() - 1; i > -1; i--) {
                    if (Model._allDispatchTimes.get(i) <= maxPickUpTime && holder.dispatchTimes.size() < 10)
                        holder.dispatchTimes.add(Model._allDispatchTimes.get(i));
                }

                Collections.reverse(holder.dispatchTimes);

                // Pads by counting up from the last picked time. Example: list [2,4,6,8] and max 5
                // give [2,4], padded to [2,4,5,6,7,8,9,10,11,12]. With no entry <= max the
                // padding starts at 1.
                if(holder.dispatchTimes.size() < 10) {
                    int val = holder.dispatchTimes.isEmpty() ? 0 : holder.dispatchTimes.get(holder.dispatchTimes.size() - 1);
                    while (holder.dispatchTimes.size() < 10) {
                        val++;
                        holder.dispatchTimes.add(val);
                    }
                }
            } else {
                for(int i = 0; i < 10; i ++) {
                    holder.dispatchTimes.add(i + 1);
                }
            }
        } else {
            for(int i = 0; i < 10; i ++) {
                holder.dispatchTimes.add(i + 1);
            }
        }

        // The auction's own times replace the computed list entirely. Radios without a time are
        // hidden.
        if(auction.getAuctionTimes().size() > 0) {
            // A non-empty list from the auction is used as it is, even when it is longer than ten;
            // only the first ten appear.
            holder.dispatchTimes = auction.getAuctionTimes();
        }

        /* Update ui */

        holder.radio1.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(0)));
        // radio1 is always shown, because every path above leaves at least one time.
        holder.radio1.setOnCheckedChangeListener(holder.onCheckedChangeListener);

        // Each further radio is labelled, wired and shown only when the list has a time at its
        // position.
        if (holder.dispatchTimes.size() >= 2) {
            holder.radio2.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(1)));
            holder.radio2.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio2.setVisibility(View.VISIBLE);
        } else {
            holder.radio2.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 3) {
            holder.radio3.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(2)));
            holder.radio3.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio3.setVisibility(View.VISIBLE);
        } else {
            holder.radio3.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 4) {
            holder.radio4.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(3)));
            holder.radio4.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio4.setVisibility(View.VISIBLE);
        } else {
            holder.radio4.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 5) {
            holder.radio5.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(4)));
            holder.radio5.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio5.setVisibility(View.VISIBLE);
        } else {
            holder.radio5.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 6) {
            holder.radio6.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(5)));
            holder.radio6.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio6.setVisibility(View.VISIBLE);
            // rgTwo is hidden whenever there are fewer than six times, and shown again when a
            // recycled holder binds an auction with six or more.
            holder.rgTwo.setVisibility(View.VISIBLE);
        } else {
            holder.rgTwo.setVisibility(View.GONE);
            holder.radio6.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 7) {
            holder.radio7.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(6)));
            holder.radio7.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio7.setVisibility(View.VISIBLE);
        } else {
            holder.radio7.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 8) {
            holder.radio8.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(7)));
            holder.radio8.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio8.setVisibility(View.VISIBLE);
        } else {
            holder.radio8.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 9) {
            holder.radio9.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(8)));
            holder.radio9.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio9.setVisibility(View.VISIBLE);
        } else {
            holder.radio9.setVisibility(View.GONE);
        }

        if (holder.dispatchTimes.size() >= 10) {
            holder.radio10.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(9)));
            holder.radio10.setOnCheckedChangeListener(holder.onCheckedChangeListener);
            holder.radio10.setVisibility(View.VISIBLE);
        } else {
            holder.radio10.setVisibility(View.GONE);
        }

        // A tap on the checkbox declines a current selection and marks the auction unselected;
        // without a bid the box stays unticked.
        holder.cbApplied.setOnClickListener(v -> {
            // Declines with the stored time position, then clears the selection whether or not one
            // existed.
            if (auction.isSelected())
                mAcceptanceInterface.onDeclined(auction.getId(), auction.getTimeSelected());
            auction.setSelected(false);
            holder.cbApplied.setChecked(false);
        });

        // Every row except the last shows a divider below it.
        holder.divider.setVisibility(position != getItemCount() - 1 ? View.VISIBLE : View.GONE);

        // The reject button passes the auction id to Model.removeAuction; the adapter's own lists
        // are not changed here.
        holder.ibAuctionReject.setOnClickListener(v -> Model.removeAuction(auction.getId()));

        // A tap on the row opens the auction's details: a time chosen there bids, the tick taken
        // back declines.
        holder.itemView.setOnClickListener(v -> new AuctionDetailDialog(v.getContext(), auction, new AuctionDetailInterface() {
            @Override
            public void auctionDeclined(long id, int timeSelected) {
                // Forwards the dialog's decline unchanged to the acceptance interface.
                mAcceptanceInterface.onDeclined(id, timeSelected);
            }

            @Override
            public void auctionStatusChange(long id, int time) {
                // Forwards the dialog's chosen time straight to the listener, without marking the
                // auction selected here as changeAuctionStatus does.
                _listener.auctionStatusChange(id, time);
            }
        }));
    }

    /**
     * Marks the auction selected and stores both the radio position, used to re-check the button
     * on rebind, and the time value. It then reports only the value, with the auction id, to the
     * listener. Example: pressing radio3 with times [5,10,15,...] stores position 2 and time 15,
     * and sends 15.
     */
    private void changeAuctionStatus(Auction auction, int time, int timePosition) {
        if (!auction.isSelected())
            auction.setSelected(true);

        auction.setTimeSelected(timePosition, time);

        _listener.auctionStatusChange(auction.getId(), time);
        NetCabService.log.debug("AUCTION -- auctionStatusChange(" + auction.getId() + ", " + time + ")");
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so auctions dropped by the stand filter add no rows.
        return mAuctions.size();
    }
}

/*
 * Lists stands as selectable rows, each labelled with how many entries of Model.auctions belong to
 * it. Selection changes are reported to a StandSelectedInterface. A single selectedPos marks the
 * selected row: a click on another row selects it and passes its Stand, and a click on the
 * selected row clears it and passes a new empty Stand.
 */
package android.taxi.adapter;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.model.StandSelectedInterface;
import android.taxi.taxilibrary.Stand;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class StandAdapter extends RecyclerView.Adapter<StandViewHolder> {
    private ArrayList<Stand> mStands;
    private String mEmptyStandText;
    /**
     * NO_POSITION means nothing is selected. refreshStands leaves the index unchanged when it
     * replaces the list.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
    private StandSelectedInterface mInterface;

    public StandAdapter(ArrayList<Stand> stand, String emptyStandText, StandSelectedInterface standSelectedInterface) {
        this.mStands = stand;
        this.mEmptyStandText = emptyStandText;
        this.mInterface = standSelectedInterface;
    }

    public void refreshDataSet(){
        notifyDataSetChanged();
    }

    public void refreshStands(ArrayList<Stand> stands){
        this.mStands =stands;
        refreshDataSet();
    }

    @NonNull
    @Override
    public StandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view =
                LayoutInflater.from(context).inflate(R.layout.item_auction_type, parent, false);
        return new StandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StandViewHolder holder, int position) {
        Stand stand = mStands.get(position);

        // Counts auctions whose stand equals this Title, so auction stands [A, B, A] give 2 for A.
        // A stand with IdStand of 0 or less takes the total instead, 3 here. Title must not be
        // null.
        int countOfAuctions = 0;
        for (int j = 0; j< Model.auctions.size(); j++){
            if (Model.auctions.get(j).getStand().compareTo(stand.Title) == 0) { countOfAuctions++; }
        }

        if (stand.IdStand<=0) countOfAuctions = Model.auctions.size();

        StringBuilder buffer = new StringBuilder();

        // The label is built as count, space, title and then an optional bracketed unit count, for
        // example "2 A(4)". A zero count is left out, and an empty title is replaced by
        // mEmptyStandText.
        if (countOfAuctions > 0)
            buffer.append(countOfAuctions).append(" ");

        if (stand.Title.length() <= 0)
            buffer.append(mEmptyStandText);
        else
            buffer.append(stand.Title);

        if (NetCabSettings.getEnableStandNumberOfVehiclesInNewAuctionDisplay() && stand.Title != null && !stand.Title.equals("") && holder.tvTypeSelect.getContext() != null && !stand.Title.contains(holder.tvTypeSelect.getContext().getResources().getString(R.string.position)))
            buffer.append("(").append(stand.NumberOfSignedUpUnits).append(")");

        holder.tvTypeSelect.setText(buffer.toString());
        holder.itemView.setOnClickListener(v -> {
            // Redraws the previously selected row, then the newly selected one after selectedPos
            // changes, so only those rows rebind. The position used is the one captured at bind
            // time.
            notifyItemChanged(selectedPos);

            if (selectedPos != position) {
                selectedPos = position;
                mInterface.onStandSelected(stand);
            } else {
                selectedPos = RecyclerView.NO_POSITION;
                mInterface.onStandSelected(new Stand());
            }
            notifyItemChanged(selectedPos);
        });

        holder.itemView.setSelected(selectedPos == position);
        // The selected row gets colorPrimaryDark, other rows with auctions the available colour,
        // and the rest stay transparent.
        holder.itemView.setBackgroundColor(
                selectedPos == position
                        ? holder.itemView.getContext().getResources().getColor(R.color.colorPrimaryDark)
                        : countOfAuctions > 0 ? holder.itemView.getContext().getResources().getColor(R.color.color_schedule_job_available) : holder.itemView.getContext().getResources().getColor(R.color.transparent));

        holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mStands.size();
    }
}

/*
 * Holds the views of one auction row, looked up once by id when the row is created, plus per-bind
 * state that AuctionAdapter sets: the dispatch times shown on the radios and the listener they
 * share. The adapter replaces both on every bind, and the listener reads the times at press time.
 * A recycled holder therefore bids from the auction it currently shows.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class AuctionViewHolder extends RecyclerView.ViewHolder {

    public final TextView tvAddress;

    public final TextView tvDestination;

    public final TextView tvNote;
    public final TextView tvNoteTag;

    public final TextView tvCategories;
    public final TextView tvCategoriesTag;

    public final CheckBox cbApplied;

    public final View divider;
    public final View dividerCategories;
    public final View dividerNotes;

    public final ImageButton ibAuctionReject;

    /**
     * The adapter clears rgTwo when radio1-3 is pressed and rgOne when radio4-10 is pressed,
     * keeping one checked time across the two groups; rgTwo is hidden when there are fewer than
     * six times.
     */
    public final RadioGroup rgOne;
    public final RadioGroup rgTwo;

    public final RadioButton radio1;
    public final RadioButton radio2;
    public final RadioButton radio3;
    public final RadioButton radio4;
    public final RadioButton radio5;
    public final RadioButton radio6;
    public final RadioButton radio7;
    public final RadioButton radio8;
    public final RadioButton radio9;
    public final RadioButton radio10;

    /**
     * Times for radio1 to radio10 by position. The adapter sets this on each bind with at least
     * one entry, and only the first ten are shown.
     */
    public ArrayList<Integer> dispatchTimes;

    /**
     * One listener set on every visible radio; it switches on the button id to find the time
     * position and reads the time from dispatchTimes.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public AuctionViewHolder(View view) {
        super(view);

        tvAddress = (TextView)view.findViewById(R.id.tvAddress);
        tvDestination = (TextView)view.findViewById(R.id.tvDestination);

        tvNote = (TextView)view.findViewById(R.id.tvNote);
        tvNoteTag = (TextView)view.findViewById(R.id.tvNoteTag);

        tvCategories = (TextView)view.findViewById(R.id.tvCategories);
        tvCategoriesTag = (TextView)view.findViewById(R.id.tvCategoriesTag);

        cbApplied = (CheckBox)view.findViewById(R.id.cbApplied);

        divider = view.findViewById(R.id.divider);
        dividerCategories = view.findViewById(R.id.dividerCategories);
        dividerNotes = view.findViewById(R.id.dividerNotes);

        ibAuctionReject = (ImageButton)view.findViewById(R.id.ibAuctionReject);

        rgOne = (RadioGroup)view.findViewById(R.id.rgOne);
        rgTwo = (RadioGroup)view.findViewById(R.id.rgTwo);

        radio1 = (RadioButton)view.findViewById(R.id.radio1);
        radio2 = (RadioButton)view.findViewById(R.id.radio2);
        radio3 = (RadioButton)view.findViewById(R.id.radio3);
        radio4 = (RadioButton)view.findViewById(R.id.radio4);
        radio5 = (RadioButton)view.findViewById(R.id.radio5);
        radio6 = (RadioButton)view.findViewById(R.id.radio6);
        radio7 = (RadioButton)view.findViewById(R.id.radio7);
        radio8 = (RadioButton)view.findViewById(R.id.radio8);
        radio9 = (RadioButton)view.findViewById(R.id.radio9);
        radio10 = (RadioButton)view.findViewById(R.id.radio10);
    }
}

/*
 * Holds the label and divider of one stand row, looked up once so StandAdapter's binds only set
 * text, colour and visibility.
 */
package android.taxi.adapter;

import android.taxi.R;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

class StandViewHolder extends RecyclerView.ViewHolder{
    public final AppCompatTextView tvTypeSelect;
    public final View divider;

    public StandViewHolder(@NonNull View itemView) {
        super(itemView);
        tvTypeSelect = itemView.findViewById(R.id.tvTypeSelect);
        divider = itemView.findViewById(R.id.divider);
    }
}

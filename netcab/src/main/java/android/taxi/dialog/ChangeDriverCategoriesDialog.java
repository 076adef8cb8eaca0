/*
 * Shows a two-column grid of checkboxes, one per driver category, and sends the edited selection
 * for one unit to the server. Each checkbox writes its state straight into the IsCategoryChecked
 * flag of the matching element of the list passed to the constructor, so the dialog edits the
 * caller's objects in place. Accept wraps that same list with the unit id in an
 * UpdateDriversCategories message and sends it on the thread pool. The dialog closes only when the
 * send task calls back, while Close dismisses without sending.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.DriverCategory;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.UpdateDriversCategories;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChangeDriverCategoriesDialog extends TaxiDialog {

    private RecyclerView            rvDriverCategories;
    private ImageButton             btnClose;
    private Button                  btnAccept;
    /**
     * List shared with the caller: the adapter reads and changes its elements, and the accept
     * handler sends it whole. If it is null, the grid is empty and Accept does nothing.
     */
    private ArrayList<DriverCategory> mDriverCategories;
    private String                  unitId;

    public ChangeDriverCategoriesDialog(Context context, int themeResId, ArrayList<DriverCategory> driverCategories, String unitId) {
        super(context, themeResId, R.layout.dialog_change_driver_categories, true, TaxiDialog.TaxiDialogType.ChangeDriverCategories);
        this.mDriverCategories = driverCategories;
        this.unitId = unitId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rvDriverCategories = findViewById(R.id.rvDriverCategories);
        btnClose = findViewById(R.id.btnClose);
        btnAccept = findViewById(R.id.btnAccept);

        btnClose.setOnClickListener(view -> dismiss());

        btnAccept.setOnClickListener(view -> {
            // With no list there is nothing to send, so the click is ignored and the dialog stays
            // open.
            if(mDriverCategories != null) {
                UpdateDriversCategories driverCategoriesUpdateMessage = new UpdateDriversCategories();
                driverCategoriesUpdateMessage.UnitId = unitId;
                driverCategoriesUpdateMessage.Categories = mDriverCategories;
                // The callback ignores the response and only dismisses, so the dialog stays
                // visible until the task reports back.
                new SendMessageTask((taxiMessage, taxiMessageResponse) ->
                        dismiss(), getContext())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driverCategoriesUpdateMessage);
            }
        });


        if(rvDriverCategories != null) {
            // Two columns, so for example five categories fill three rows, the last holding one
            // cell.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            rvDriverCategories.setLayoutManager(layoutManager);
            rvDriverCategories.setAdapter(new RecyclerView.Adapter() {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps
                    // the inflated item, and each bind looks up the checkbox again instead of
                    // caching it.
                    return new RecyclerView.ViewHolder(
                            LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.item_driver_category, parent, false)) {
                        @NonNull
                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    };
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    CheckBox cbCategory = holder.itemView.findViewById(R.id.cbxCategory);
                    cbCategory.setText(mDriverCategories.get(position).CategoryName);
                    // The old listener is removed before setChecked so that restoring the state of
                    // a recycled row does not fire the previous row's listener and overwrite
                    // another category's flag.
                    cbCategory.setOnCheckedChangeListener(null);
                    cbCategory.setChecked(mDriverCategories.get(position).IsCategoryChecked);
                    // The lambda captures this bind's position, and every rebind installs a fresh
                    // one, so the flag written always belongs to the row currently shown.
                    cbCategory.setOnCheckedChangeListener((compoundButton, isChecked) -> mDriverCategories.get(position).IsCategoryChecked = isChecked);
                }

                @Override
                public int getItemCount() {
                    // A null list counts as zero items, matching the guard on the accept button.
                    return mDriverCategories != null ? mDriverCategories.size() : 0;
                }
            });
        }
    }
}

/*
 * Lists the driver's dispatch types with a switch for each and sends every switch change to the
 * server at once as a ChangeDriverDispatchType message, with no accept step. A switch is on when
 * the type lets the driver opt out and the driver has not opted out. Types that cannot be opted
 * out of show a disabled switch that is off. The list passed in is read for display but not
 * updated when a switch changes, so its OptedOut flags keep their values. Close simply dismisses.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.DriverDispatchType;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.ChangeDriverDispatchType;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DriverDispatchTypesDialog extends TaxiDialog {

    /**
     * May be null, which shows as an empty list.
     */
    private ArrayList<DriverDispatchType> _driverDispatchTypes;

    private RecyclerView        rvDispatchTypes;
    private ImageButton         btnClose;

    public DriverDispatchTypesDialog(Context context, int themeId, ArrayList<DriverDispatchType> driverDispatchTypes) {
        super(context, themeId, R.layout.dialog_driver_dispatch_types, true, TaxiDialogType.DriverDispatchTypes);
        this._driverDispatchTypes = driverDispatchTypes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup close button
        btnClose = findViewById(R.id.btnClose);

        // The close button is optional in the layout, while the recycler view below is assumed
        // present.
        if(btnClose != null)
            btnClose.setOnClickListener(view -> {
                dismiss();
            });

        // Setup recycler view
        rvDispatchTypes = findViewById(R.id.rvDispatchTypes);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rvDispatchTypes.setLayoutManager(mLayoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default.
        rvDispatchTypes.addItemDecoration(new DividerItemDecoration(rvDispatchTypes.getContext(), mLayoutManager.getOrientation()));
        rvDispatchTypes.setAdapter(new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_dispatch_type, parent, false)) {
                    @NonNull
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TextView tvDispatchType = holder.itemView.findViewById(R.id.tvDispatchType);
                Switch swDispatchType = holder.itemView.findViewById(R.id.switchDispatchTypeEnabled);

                // Cleared before setEnabled and setChecked so that binding a recycled row, whose
                // listener belongs to an earlier position, does not send a change message for a
                // row the user never touched.
                swDispatchType.setOnCheckedChangeListener(null);
                swDispatchType.setEnabled(_driverDispatchTypes.get(position).DispatchType.DriverMayOptOut);
                // For example, DriverMayOptOut true with OptedOut false shows on, and OptedOut
                // true shows off. DriverMayOptOut false shows off and disabled whatever OptedOut
                // holds.
                swDispatchType.setChecked(_driverDispatchTypes.get(position).DispatchType.DriverMayOptOut && !_driverDispatchTypes.get(position).OptedOut);
                swDispatchType.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    ChangeDriverDispatchType changeDriverDispatchTypeMessage = new ChangeDriverDispatchType();
                    changeDriverDispatchTypeMessage.IdDriverDispatchType = _driverDispatchTypes.get(position).IdDriverDispatchType;
                    changeDriverDispatchTypeMessage.IdDispatchType = _driverDispatchTypes.get(position).IdDispatchType;
                    // The switch shows participation, so its value is inverted: switching off
                    // sends OptedOut true.
                    changeDriverDispatchTypeMessage.OptedOut = !isChecked;
                    // The response is ignored, so the dialog stays open and the switch keeps the
                    // user's position whatever the server answers.
                    new SendMessageTask((taxiMessage, taxiMessageResponse) -> {

                    }, getContext())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, changeDriverDispatchTypeMessage);
                });

                tvDispatchType.setText(_driverDispatchTypes.get(position).DispatchType.Title);
            }

            @Override
            public int getItemCount() {
                // A null list counts as zero rows.
                return _driverDispatchTypes != null ? _driverDispatchTypes.size() : 0;
            }
        });
    }
}

/*
 * Shows the vehicle list in a dialog built on DriverVehicleLoginAdapter. On confirm it hands the
 * chosen vehicle's id to the listener and closes. The confirm button reads the adapter's selection
 * only when it is clicked.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.AvailableVehiclesResponse;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class DriverVehicleLoginDialog extends TaxiDialog {
    private RecyclerView recyclerView;
    DriverVehicleLoginAdapter adapter;
    private Button confirmButton;

    public DriverVehicleLoginDialog(Context context, int themeResId, AvailableVehiclesResponse vehicleResponse, DriverVehicleLoginAdapter.DriverVehicleLoginAdapterListener listener){
        super(context, themeResId, R.layout.dialog_driver_vehicle_login, false, TaxiDialog.TaxiDialogType.DriverVehicleLoginDialog);

        recyclerView = findViewById(R.id.driverVehicleLoginRecyclerView);
        confirmButton = findViewById(R.id.confirmVehicleSelectionButton);

        // With no selected vehicle the dialog stays open and only shows a toast. Otherwise
        // initiateDriverLogin gets getIdVehicle() of the selection, and then the dialog is
        // dismissed.
        confirmButton.setOnClickListener(v -> {
            if(recyclerView != null && adapter != null && adapter.getSelectedVehicle() != null){
                listener.initiateDriverLogin(adapter.getSelectedVehicle().getIdVehicle());
                this.dismiss();
            }else{
                Toast.makeText(context, "Please select vehicle", Toast.LENGTH_SHORT).show();
            }
        });

        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // requireNonNull makes a missing divider drawable fail right here with a
        // NullPointerException.
        itemDecorator.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(getContext(), R.drawable.divider)));
        recyclerView.addItemDecoration(itemDecorator);
        // The adapter field is assigned only here, after the click listener was set. The listener
        // reads the field when clicked, and by then it is set.
        adapter =  new DriverVehicleLoginAdapter(vehicleResponse, listener, context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

}

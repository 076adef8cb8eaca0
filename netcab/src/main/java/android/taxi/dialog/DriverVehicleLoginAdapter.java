/*
 * Lists the license plates of the vehicles in an AvailableVehiclesResponse as RecyclerView rows
 * and tracks one chosen row. Tapping a row moves the selection there and repaints the old and new
 * rows. The owner reads the choice back through getSelectedVehicle.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Color;
import android.taxi.R;
import android.taxi.model.AvailableVehicle;
import android.taxi.model.AvailableVehiclesResponse;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DriverVehicleLoginAdapter extends RecyclerView.Adapter<DriverVehicleLoginAdapter.ViewHolder> {
    /**
     * Index into getAvailableVehicles() of the highlighted row, or -1 while nothing has been
     * tapped. Binding, clicks and getSelectedVehicle all read it.
     */
    private int selectedPosition;
    private Context context;
    private AvailableVehiclesResponse vehicles;
    private DriverVehicleLoginAdapterListener listener;

    public DriverVehicleLoginAdapter(AvailableVehiclesResponse vehicles, DriverVehicleLoginAdapterListener listener, Context context){
        selectedPosition = -1;
        this.vehicles = vehicles;
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public DriverVehicleLoginAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DriverVehicleLoginAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.driver_vehicle_login_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DriverVehicleLoginAdapter.ViewHolder holder, int position) {
        holder.driverVehicleLoginItemLicenseNumber.setText(vehicles.getAvailableVehicles().get(position).getLicensePlate());
        // The selection is checked at bind time, so a row changes color only when it is rebound.
        // With selectedPosition 3, row 3 gets color_primary and every other row is transparent.
        holder.itemView.setBackgroundColor(selectedPosition == position ? this.context.getResources().getColor(R.color.color_primary) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return vehicles.getAvailableVehicles().size();
    }

    /**
     * Returns null until a row has been tapped. After that it returns the vehicle at that index,
     * from the same list the rows were bound from.
     */
    public AvailableVehicle getSelectedVehicle(){
        if(selectedPosition == -1){
            return null;
        }else{
            return vehicles.getAvailableVehicles().get(selectedPosition);
        }
    }

    public interface DriverVehicleLoginAdapterListener{
        void initiateDriverLogin(int vehicleId);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        RelativeLayout parentLayout;
        TextView driverVehicleLoginItemLicenseNumber;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            parentLayout = itemView.findViewById(R.id.driverVehicleLoginItemParentLayout);
            driverVehicleLoginItemLicenseNumber = itemView.findViewById(R.id.driverVehicleLoginItemLicenseNumber);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // an item was clicked
            if(getAdapterPosition() == RecyclerView.NO_POSITION){
                return;
            }

            // The old index is rebound before the new one is stored, which clears its highlight.
            // Moving from row 2 to row 5 repaints row 2 transparent and then row 5 in the primary
            // color.
            notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            notifyItemChanged(selectedPosition);
        }
    }


}

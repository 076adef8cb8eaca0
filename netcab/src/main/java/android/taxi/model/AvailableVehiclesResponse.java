/*
 * Groups a company id with its list of available vehicles.
 */
package android.taxi.model;

import java.util.List;

public class AvailableVehiclesResponse {
    private int IdCompany;

    private List<AvailableVehicle> AvailableVehicles;

    public int getIdCompany() {
        return IdCompany;
    }

    public void setIdCompany(int idCompany) {
        this.IdCompany = idCompany;
    }

    /**
     * Returns the same list reference that was set, or null if the setter was never called.
     */
    public List<AvailableVehicle> getAvailableVehicles() {
        return AvailableVehicles;
    }

    public void setAvailableVehicles(List<AvailableVehicle> availableVehicles) {
        this.AvailableVehicles = availableVehicles;
    }
}

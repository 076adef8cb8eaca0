/*
 * Plain holder for a vehicle's id and license plate, filled through its setters.
 */
package android.taxi.model;

public class AvailableVehicle
{
    private int IdVehicle;

    private String LicensePlate;

    public int getIdVehicle() {
        return IdVehicle;
    }

    public void setIdVehicle(int idVehicle) {
        this.IdVehicle = idVehicle;
    }

    public String getLicensePlate() {
        return LicensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.LicensePlate = licensePlate;
    }
}

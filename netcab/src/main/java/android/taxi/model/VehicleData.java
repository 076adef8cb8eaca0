/*
 * Plain holder pairing a vehicle's ids and number with its driver id and registration plate.
 */
package android.taxi.model;

public class VehicleData {
    public int IdVehicle;
    public int IdDriver;
    public String VehicleNumber;
    public String RegistrationPlateNumber;
}

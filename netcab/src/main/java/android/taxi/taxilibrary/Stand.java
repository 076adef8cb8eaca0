package android.taxi.taxilibrary;

import android.location.Location;
import android.taxi.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * A stand entry; DistanceToMyLocation is rewritten each time getNearestStands runs with a
 * location.
 */
public class Stand {
	public int IdStand;
	public String Title;
	public int IdStreet;
	public int IdStandRange;
	public int IdStandOrder;
	public int IdBackupStand;
	public int OddMax;
	public int EvenMax;
	public String OddMaxLabel;
	public String EvenMaxLabel;
	public StandLocation AverageStandLocation;
	public float DistanceToMyLocation;

	public int NumberOfSignedUpUnits = 0;

	public Stand(){
		Title = "";
		DistanceToMyLocation = 0.0f;
		IdStand = -1;
	}

	/**
	 * Builds the "select manually" entry. IdStand 0 sets it apart from the default -1, and
	 * AverageStandLocation stays null, so it must never go through the distance step.
	 */
	private Stand(String title){
		this.Title = title;
		this.DistanceToMyLocation = 0.0f;
		IdStand = 0;
	}

	@Override
	public String toString() {
		return String.format(Locale.UK, "[%d] %s", this.IdStand, this.Title);
	}

	/*
	Get a List of stands closest to current location, up to the given limit. Stands from the DataBase are first ordered by their distance to given location in ascending order.
	Then the given number of locations is taken from the ordered stands list, and a "select manually" location is appended to the list.
	If no location is given, all stands from the DataBase are returned.
	 */
	public static ArrayList<Stand> getNearestStands(Location location, String manuallySelectStandItem, int limit){
		ArrayList<Stand> orderedStands = new ArrayList<>();
		// Without a location the shared stand list is returned as it is: unsorted, with no limit
		// and no manual entry.
		if(location == null) return Model.getStands();
		for(int i = 0; i < Model.getStands().size(); ++i){
			Stand stand = Model.getStands().get(i);
			// Writes onto the shared Stand objects, so each call replaces distances left by an
			// earlier location. Values are in metres, as Location.distanceTo gives.
			stand.DistanceToMyLocation = stand.AverageStandLocation.getLocation().distanceTo(location);
			orderedStands.add(stand);
		}
		// Orders stands by their distance to given location in ascending order
		Collections.sort(orderedStands, (s, t1) -> Float.compare(s.DistanceToMyLocation, t1.DistanceToMyLocation));

		ArrayList<Stand> closestStands = new ArrayList<>();

		// At most {limit} of the closest stands
		for(int i = 0; i < limit && i < orderedStands.size(); i++){
			closestStands.add(orderedStands.get(i));
		}

		//Add "select manually" item
		Stand manuallySelectStand = new Stand(manuallySelectStandItem);
		// The manual entry is always last, so the list holds at most limit + 1 items.
		closestStands.add(manuallySelectStand);

		return closestStands;
	}

}

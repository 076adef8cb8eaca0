/*
 * Holds one selected stand together with a flag for whether that stand's logged-in units should be
 * shown.
 */
package android.taxi.taxilibrary;

public class StandData {
	private boolean ShowLoggedInUnits;
	private Stand Stand;

	public Stand getStand() {
		return Stand;
	}

	public void setStand(Stand stand) {
		this.Stand = stand;
	}

	public boolean isShowLoggedInUnitsEnabled() {
		return ShowLoggedInUnits;
	}

	public void setShowLoggedInUnitsEnabled(boolean showLoggedInUnits) {
		this.ShowLoggedInUnits = showLoggedInUnits;
	}
}

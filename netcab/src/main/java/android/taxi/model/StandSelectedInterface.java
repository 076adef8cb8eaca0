package android.taxi.model;

import android.taxi.taxilibrary.Stand;

/**
 * Called when the driver picks a stand in the stand selector.
 */
public interface StandSelectedInterface {
	void onStandSelected(Stand stand);
}

/*
 * Advert fragment contract: bindInterfaces hands it two callbacks, and refreshView asks it to
 * redraw.
 */
package android.taxi.uifragments;

import android.taxi.ActivityInterface;

public interface IAdvertisementFragment {
    void bindInterfaces(AdvertisementFragmentInterface adCallback, ActivityInterface activityInterface);

    void refreshView();
}

/*
 * Callback a host implements to hear that an advert was chosen.
 */
package android.taxi.uifragments;

public interface AdvertisementFragmentInterface {
    void onAdvertSelected();
}

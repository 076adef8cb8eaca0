/*
 * Callback that reports which list position's main view was tapped.
 */
package android.taxi.model;

public interface AuctionArrayAdapterItemClickInterface {
	void itemMainViewClicked(int currentPosition);
}

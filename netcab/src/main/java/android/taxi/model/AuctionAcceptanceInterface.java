package android.taxi.model;

/**
 * Called when the driver declines an auction.
 */
public interface AuctionAcceptanceInterface {
	void onDeclined(long auctionId, int time);
}

package android.taxi.model;

/**
 * Called from the auction details: the driver declines the auction or bids with a pickup time.
 */
public interface AuctionDetailInterface {
	void auctionDeclined(long id, int timeSelected);

	void auctionStatusChange(long id, int time);
}

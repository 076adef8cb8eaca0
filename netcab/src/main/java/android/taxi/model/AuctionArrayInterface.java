package android.taxi.model;

/**
 * Called when the driver bids on an auction with a pickup time in minutes.
 */
public interface AuctionArrayInterface {
	void auctionStatusChange(long auctionId, int minutes);
}

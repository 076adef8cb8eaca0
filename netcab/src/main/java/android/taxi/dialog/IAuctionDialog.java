package android.taxi.dialog;

/**
 * A screen that lists the pending auctions, told when they change.
 */
public interface IAuctionDialog {
    void auctionRemoved();

    void newAuctionPending();

    void auctionStatusChanged();
}

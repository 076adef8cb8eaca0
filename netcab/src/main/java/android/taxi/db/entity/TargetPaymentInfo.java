/*
 * An immutable pairing of a target id with a count of transaction initiations; the constructor
 * sets both and there are no setters.
 */
package android.taxi.db.entity;

public class TargetPaymentInfo {

    private int targetId;

    private int transactionInitCount;

    public TargetPaymentInfo(int targetId, int transactionInitCount) {
        this.targetId = targetId;
        this.transactionInitCount = transactionInitCount;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getTransactionInitCount() {
        return transactionInitCount;
    }
}

package android.taxi.payment;

/**
 * The payment types of a ride as the dispatch server numbers them (1 to 5 are also the invoice's
 * payment types), and the status codes of a Monri card transaction.
 */
public class PaymentType
{
    public enum PaymentTypes
    {
        CASH(2),
        I_PAY(7),
        MONRI(8),
        CUSTOM_PARTNER_INVOICE_1(9),
        CUSTOM_PARTNER_INVOICE_2(10),
        CUSTOM_PARTNER_INVOICE_3(11);

        private final int paymentType;

        PaymentTypes(int paymentType)
        {
            this.paymentType = paymentType;
        }

        public int getValue()
        {
            return paymentType;
        }
    }

    public enum MonriTransactionStatus
    {
        TRANSACTION_SUCCESSFUL(0),
        RIDE_FREE_DISCOUNT(1),
        NOT_ENOUGH_MONEY(2),
        CARD_EXPIRED(3),
        CARD_SUSPICIOUS(4),
        CARD_SUSPENDED(5),
        CARD_STOLEN(6),
        CARD_LOST(7),
        TRANSACTION_DECLINED(8);

        private final int transactionStatus;

        MonriTransactionStatus(int transactionStatus)
        {
            this.transactionStatus = transactionStatus;
        }

        public int getValue()
        {
            return transactionStatus;
        }
    }
}

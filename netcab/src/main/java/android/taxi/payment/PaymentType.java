package android.taxi.payment;

/**
 * Payment type numbers of a job (field 21 of a job frame, Target.getTypeOfPaymentNumber()).
 * 1..6 are the invoice's own payment types; the server numbers the card-app payments after them.
 */
public class PaymentType {

    public enum PaymentTypes {
        MONRI(7),
        I_PAY(8);

        private final int value;

        PaymentTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

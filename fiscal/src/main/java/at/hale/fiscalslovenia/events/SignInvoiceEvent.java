/*
 * Carries an invoice together with a forcePrint flag; the one-argument constructor sets the flag
 * to false.
 */
package at.hale.fiscalslovenia.events;

import at.hale.fiscalslovenia.db.Invoice;

public class SignInvoiceEvent {
	public final Invoice invoice;
	public final boolean forcePrint;

	public SignInvoiceEvent(Invoice invoice) {
		this(invoice, false);
	}

	public SignInvoiceEvent(Invoice invoice, boolean forcePrint) {
		this.invoice = invoice;
		this.forcePrint = forcePrint;
	}
}

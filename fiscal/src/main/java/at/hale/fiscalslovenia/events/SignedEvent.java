/*
 * Carries an invoice and a forcePrint flag. Besides direct construction, it can be built from a
 * SignInvoiceEvent, which copies both fields unchanged.
 */
package at.hale.fiscalslovenia.events;

import at.hale.fiscalslovenia.db.Invoice;

public class SignedEvent {
	public final Invoice invoice;
	public final boolean forcePrint;

	public SignedEvent(Invoice invoice) {
		this(invoice, false);
	}

	public SignedEvent(Invoice invoice, boolean forcePrint) {
		this.invoice = invoice;
		this.forcePrint = forcePrint;
	}

	public SignedEvent(SignInvoiceEvent signInvoiceEvent) {
		this(signInvoiceEvent.invoice, signInvoiceEvent.forcePrint);
	}
}

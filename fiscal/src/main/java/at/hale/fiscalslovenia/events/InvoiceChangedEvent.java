/*
 * Carries a single invoice reference in a public final field, set once when the object is built.
 */
package at.hale.fiscalslovenia.events;

import at.hale.fiscalslovenia.db.Invoice;

public class InvoiceChangedEvent {
	public final Invoice invoice;

	public InvoiceChangedEvent(Invoice invoice) {
		this.invoice = invoice;
	}
}

/*
 * Wraps one invoice reference in a public final field that is fixed at construction.
 */
package at.hale.fiscalslovenia.events;

import at.hale.fiscalslovenia.db.Invoice;

public class InvoiceEvent {
	public final Invoice invoice;

	public InvoiceEvent(Invoice invoice) {
		this.invoice = invoice;
	}
}

/*
 * Print result with a status flag; the two-argument constructor marks an invoice print, and the
 * boolean-only one marks a shift receipt with a null invoice id.
 */
package at.hale.appcommon.event;

public class PrintedEvent {
  public final String invoiceId;
  public final boolean printedShiftReceipt;
  /**
   * Outcome of the print, stored exactly as each constructor receives it.
   */
  public final boolean status;
  
  public PrintedEvent(String invoiceId, boolean status) {
    this(invoiceId, false, status);
  }

  public PrintedEvent(String invoiceId, boolean printedShiftReceipt, boolean status) {
    this.invoiceId = invoiceId;
    this.printedShiftReceipt = printedShiftReceipt;
    this.status = status;
  }
  
  public PrintedEvent(boolean status) {
    this(null, true, status);
  }
}

/*
 * Print request: the no-argument form asks for a shift receipt with a null invoice id, the string
 * form for that one invoice.
 */
package at.hale.appcommon.event;

public class PrintEvent {
  public final String invoiceId;
  public final boolean printShiftReceipt;
  
  public PrintEvent() {
    this.invoiceId = null;
    this.printShiftReceipt = true;
  }

  public PrintEvent(String invoiceId) {
    this.invoiceId = invoiceId;
    this.printShiftReceipt = false;
  }
}

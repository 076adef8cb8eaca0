/*
 * Gives one entry point for printing across four printer kinds. InitializePrintService builds the
 * implementation for the chosen kind and records that kind in both an instance field and a static
 * field. Each Print method then switches on activePrinterType and forwards its arguments to that
 * implementation, adding Model.getFiscalRegister() where needed. InitializePrintService must be
 * called first, because a switch on a null enum value throws NullPointerException.
 */
package android.taxi.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.taxi.fiscal.Invoice;
import android.taxi.meterinterface.ShiftRecord;
import android.taxi.meterinterface.protocol.BaseProtocol;
import android.taxi.model.Model;

import at.hale.toolkit.Printer;

import java.util.ArrayList;

public class PrintService {

 public enum PrinterType {
     	MPT58,
     	ITaksiIPrint,
     	HaleMCT06,
     	BlueToothPrinter
     };
     
    public PrinterType activePrinterType;
    
    /**
     * Shared by every instance, so it holds the type from whichever instance was initialized last.
     */
    public static PrinterType _activePrinterType;
    public static String TAG_PRINTSERVICE = "PrintService";
    
    public PrintServiceMPT58 psMPT58 = null;
    public PrintServiceITaksiIPrint psITaksiIPrint = null;
    public PrintServiceHaleMCT06 psHaleMCT06 = null;
    public PrintServiceBlueToothPrinter psBlueToothPrinter = null;
    
    /**
     * Becomes true only after the chosen Initialize call returns. If that call throws, it stays
     * false.
     */
    public boolean isPrinterConnected = false;
    
    public PrintService() {
    	
    }
    
    public void InitializePrintService(PrinterType pType, BaseProtocol.BaseProtocolInterface bpi, BluetoothDevice bDev, Printer printer) {
       
    	// Cleared first so that a failure in Initialize leaves the service marked as not
    	// connected.
    	isPrinterConnected = false;
    	
    	// Only the field for pType is replaced, and implementations built for other types by
    	// earlier calls stay in their fields. Each branch uses one hardware argument: MPT58 and
    	// BlueToothPrinter use bDev, ITaksiIPrint uses bpi, and HaleMCT06 uses printer. The other
    	// arguments go unused for that type.
    	switch(pType) {
    		case MPT58:
    			psMPT58 = new PrintServiceMPT58();
    			psMPT58.Initialize(bDev);
    			break;
    		case ITaksiIPrint:
    			psITaksiIPrint = new PrintServiceITaksiIPrint();
    			psITaksiIPrint.Initialize(bpi);
    			break;
    		case HaleMCT06:
    			psHaleMCT06 = new PrintServiceHaleMCT06();
    			psHaleMCT06.Initialize(printer);
    			break;
    		case BlueToothPrinter:
    			psBlueToothPrinter = new PrintServiceBlueToothPrinter();
    			psBlueToothPrinter.Initialize(bDev);
    			break;
    	}
    	activePrinterType = pType;
    	_activePrinterType = pType;
    	isPrinterConnected = true;
    }

    /**
     * Gets the fiscal register from Model on every call, so a change to the register applies to
     * the next print.
     */
    public void PrintInvoice(Context c, Invoice inv) {
    	switch(activePrinterType) {
			case MPT58:
				psMPT58.PrintInvoice(c, inv, Model.getFiscalRegister());
				break;
			case ITaksiIPrint:
				psITaksiIPrint.PrintInvoice(c, inv, Model.getFiscalRegister());
				break;
			case HaleMCT06:
				psHaleMCT06.PrintInvoice(c, inv, Model.getFiscalRegister());
				break;
			case BlueToothPrinter:
				psBlueToothPrinter.PrintInvoice(c, inv, Model.getFiscalRegister());
				break;
		}
    }

    /**
     * Dispatches exactly as PrintInvoice does, but to each implementation's order-form routine.
     */
    public void PrintOrderForm(Context c, Invoice inv) {
        	switch(activePrinterType) {
			case MPT58:
				psMPT58.PrintOrderForm(c, inv, Model.getFiscalRegister());
				break;
			case ITaksiIPrint:
				psITaksiIPrint.PrintOrderForm(c, inv, Model.getFiscalRegister());
				break;
			case HaleMCT06:
				psHaleMCT06.PrintOrderForm(c, inv, Model.getFiscalRegister());
				break;
			case BlueToothPrinter:
				psBlueToothPrinter.PrintOrderForm(c, inv, Model.getFiscalRegister());
				break;
    	}
    }
    
    /**
     * Passes the invoice list and consecutiveNum through unchanged. Any totals or numbering are
     * produced by the chosen implementation.
     */
    public void PrintDailyStatistics(Context c, ArrayList<Invoice> invoices, int consecutiveNum) {

        switch(activePrinterType) {
            case MPT58:
                psMPT58.PrintDailyStatistics(c, invoices, Model.getFiscalRegister(), consecutiveNum);
                break;
            case ITaksiIPrint:
                psITaksiIPrint.PrintDailyStatistics(c, invoices, Model.getFiscalRegister(), consecutiveNum);
                break;
            case HaleMCT06:
                psHaleMCT06.PrintDailyStatistics(c, invoices, Model.getFiscalRegister(), consecutiveNum);
                break;
            case BlueToothPrinter:
                psBlueToothPrinter.PrintDailyStatistics(c, invoices, Model.getFiscalRegister(), consecutiveNum);
                break;
        }
    }
    
    /**
     * Hands the shift record and the current fiscal register to the active implementation.
     */
    public void PrintShiftReport(Context c, ShiftRecord sr) {
    	
    	switch(activePrinterType) {
			case MPT58:
				psMPT58.PrintShiftReport(c, sr, Model.getFiscalRegister());
				break;
			case ITaksiIPrint:
				psITaksiIPrint.PrintShiftReport(c, sr, Model.getFiscalRegister());
				break;
			case HaleMCT06:
				psHaleMCT06.PrintShiftReport(c, sr, Model.getFiscalRegister());
				break;
			case BlueToothPrinter:
				psBlueToothPrinter.PrintShiftReport(c, sr, Model.getFiscalRegister());
				break;
		}
    }
    
    /**
     * The only operation that does not pass a fiscal register, so it can run before one has been
     * set in Model.
     */
    public void TestPrint(Context c) {
    	switch(activePrinterType) {
		case MPT58:
			psMPT58.TestPrint(c);
			break;
		case ITaksiIPrint:
			psITaksiIPrint.TestPrint(c);
			break;
		case HaleMCT06:
			psHaleMCT06.TestPrint(c);
			break;
		case BlueToothPrinter:
			psBlueToothPrinter.TestPrint(c);
			break;
    	}
    }

}

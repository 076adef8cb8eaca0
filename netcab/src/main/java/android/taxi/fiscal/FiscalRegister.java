package android.taxi.fiscal;

import java.math.BigDecimal;

/**
 * The fiscal-register data of this device: the legal entity, its premise and device codes, as
 * printed on receipts.
 */
public class FiscalRegister {
    public String OperatorTitle;
    public String LegalEntityTitle;
    public String LegalEntityAddress;
    public String LegalEntityPost;
    public String LegalEntityVATNumber;
    public String ElectronicDeviceID;
    public String BusinessPremiseID;
    public boolean LegalEntityTaxableEntity;
    public BigDecimal LegalEntityTaxableEntityTaxRate;
    public String PhoneNumber;
    public boolean UseHALEPrintingHeader;
}

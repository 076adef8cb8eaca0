package android.taxi.fiscal;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The fiscal-register data of this device, as the fiscal-register server sends it on
 * registration: the legal entity, its premise and device codes, the operator and the certificate
 * that signs invoices for the tax authority.
 */
public class FiscalRegister {
    public String IMEI;
    public String OperatorTitle;
    public String OperatorVATNumber;
    public String LegalEntityTitle;
    public String LegalEntityAddress;
    public String LegalEntityPost;
    public String LegalEntityVATNumber;
    public String ElectronicDeviceID;
    public int IdBusinessPremise;
    public String BusinessPremiseID;
    public boolean BusinessPremiseIsValidated;
    public String NumberingStructure;
    public boolean LegalEntityTaxableEntity;
    public BigDecimal LegalEntityTaxableEntityTaxRate;
    public byte[] CertificateBytes;
    public String CertificatePassword;
    public String CertificateAlias;
    public Invoice LastDetectedInvoice;
    public String PhoneNumber;
    public boolean UseHALEPrintingHeader;
    public boolean IsForeignOperator;
    public String RegisterCertificateSubject;
    public String RegisterCertificateIssuer;
    public long RegisterCertificateSerial;

    /**
     * Reads subject, issuer and serial of the certificate under CertificateAlias from the PKCS#12
     * in CertificateBytes; they name the signing certificate in the tax authority's requests. A
     * certificate that can't be read leaves them unset.
     */
    public void InitializeCertificate() {
        if (CertificateBytes == null || CertificatePassword == null || CertificateAlias == null)
            return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(CertificateBytes), CertificatePassword.toCharArray());
            X509Certificate certificate = (X509Certificate) ks.getCertificate(CertificateAlias);
            if (certificate == null)
                return;
            RegisterCertificateSubject = certificate.getSubjectX500Principal().getName();
            RegisterCertificateIssuer = certificate.getIssuerX500Principal().getName();
            RegisterCertificateSerial = certificate.getSerialNumber().longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

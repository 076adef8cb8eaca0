/*
 * Builds a signed report URL for a QR-code payment and opens it in a web-view dialog. Callers set
 * the ride, amount, vehicle, driver and address values on the Builder. build() hashes the
 * configured signing key together with those values using SHA-256. It then places the Base64 hash,
 * followed by each URL-encoded value, as path segments after the configured base URL. The finished
 * report cannot be changed, and callReportService hands that URL and the caller's callback to the
 * dialog.
 */
package android.taxi.payment;

import android.content.Context;
import android.taxi.dialog.Alt4cReportWebViewDialog;
import android.taxi.util.NetCabSettings;
import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Snapshot of the values a report was built with; it is only created through Builder.build(), so
 * serviceUrl is derived from exactly these field values.
 */
public class Alt4cQrCodePaymentReport {

    private final Context context;

    private final int rideId;
    private final String paymentAmount;
    private final String vehicleCode;
    private final String driverCode;
    private final String startAddress;
    private final String endAddress;

    /**
     * Full report URL, computed once in Builder.build(); it is an empty string when URL generation
     * threw.
     */
    private final String serviceUrl;

    private Alt4cQrCodePaymentReport(Builder builder) {
        this.context = builder.context;
        this.rideId = builder.rideId;
        this.paymentAmount = builder.paymentAmount;
        this.vehicleCode = builder.vehicleCode;
        this.driverCode = builder.driverCode;
        this.startAddress = builder.startAddress;
        this.endAddress = builder.endAddress;
        this.serviceUrl = builder.serviceUrl;
    }

    public int getRideId() {
        return rideId;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getDriverCode() {
        return driverCode;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    /**
     * A new dialog is created on each call, so calling this twice shows two dialogs for the same
     * URL.
     */
    public void callReportService(Alt4cQrCodePaymentReportCallBack reportCallBack) {
        Alt4cReportWebViewDialog alt4cReportWebViewDialog = new Alt4cReportWebViewDialog(context, serviceUrl, reportCallBack);
        alt4cReportWebViewDialog.show();
    }

    public interface Alt4cQrCodePaymentReportCallBack {
        void onSuccess();

        void onFailure();
    }

    /**
     * Context is the only constructor argument; unset fields keep Java defaults (rideId 0, strings
     * null) and go into the hash and URL as they are.
     */
    public static class Builder {
        private final Context context;

        private int rideId;
        private String paymentAmount;
        private String vehicleCode;
        private String driverCode;
        private String startAddress;
        private String endAddress;

        private String serviceUrl;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRideId(int rideId) {
            this.rideId = rideId;
            return this;
        }

        public Builder setPaymentAmount(String paymentAmount) {
            this.paymentAmount = paymentAmount;
            return this;
        }

        public Builder setVehicleCode(String vehicleCode) {
            this.vehicleCode = vehicleCode;
            return this;
        }

        public Builder setDriverCode(String driverCode) {
            this.driverCode = driverCode;
            return this;
        }

        public Builder setStartAddress(String startAddress) {
            this.startAddress = startAddress;
            return this;
        }

        public Builder setEndAddress(String endAddress) {
            this.endAddress = endAddress;
            return this;
        }

        /**
         * The URL is computed from the builder's values at this moment, so setters called
         * afterwards do not change a report that is already built.
         */
        public Alt4cQrCodePaymentReport build() {
            this.serviceUrl = generateUrl();
            return new Alt4cQrCodePaymentReport(this);
        }

        private String generateUrl() {
            // The signed string is the key followed by every value with no separators, e.g. rideId
            // 42 then amount "15.00" contribute "4215.00". An empty end address is hashed as "X",
            // while the URL path below still carries it as an empty last segment.
            String baseString = NetCabSettings.getAlt4cSigningKey() + rideId + paymentAmount + vehicleCode + driverCode + startAddress + (endAddress.isEmpty() ? "X" : endAddress);
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(baseString.getBytes(StandardCharsets.US_ASCII));
                // A SHA-256 digest is 32 bytes, which gives 44 Base64 characters ending in one
                // '='; NO_WRAP keeps Android's line break out of the path.
                String base64Hash = Base64.encodeToString(hash, Base64.NO_WRAP);
                // Base64 output can contain '+', '/' and '=', so the hash is URL-encoded (to %2B,
                // %2F, %3D) to stay a single path segment. Each value is encoded the same way, and
                // spaces in addresses become '+'.
                return NetCabSettings.getAlt4cBaseUrl()
                        + (URLEncoder.encode(base64Hash, StandardCharsets.UTF_8.toString()))
                        + "/"
                        + URLEncoder.encode(String.valueOf(rideId), StandardCharsets.UTF_8.toString())
                        + "/"
                        + URLEncoder.encode(String.valueOf(paymentAmount), StandardCharsets.UTF_8.toString())
                        + "/"
                        + URLEncoder.encode((vehicleCode), StandardCharsets.UTF_8.toString())
                        + "/"
                        + URLEncoder.encode((driverCode), StandardCharsets.UTF_8.toString())
                        + "/"
                        + URLEncoder.encode((startAddress), StandardCharsets.UTF_8.toString())
                        + "/"
                        + URLEncoder.encode(endAddress, StandardCharsets.UTF_8.toString());
            } catch (Exception e) {
                // Any failure while hashing or encoding yields an empty string, which build()
                // stores as serviceUrl.
                return "";
            }
        }
    }
}

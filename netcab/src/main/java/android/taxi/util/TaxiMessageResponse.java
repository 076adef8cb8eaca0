/*
 * Base for server response objects; it holds one status code from the RESPONSE_ constants, which
 * subclasses set while parsing JSON.
 */
package android.taxi.util;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TaxiMessageResponse {
    private static final String TAG = "TaxiMessageResponse";
    private static final String mExceptionTag = "ExceptionType";
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ERROR_NO_CONNECTIVITY = 1;
    public static final int RESPONSE_ERROR_SERVICE_NOT_AVAILABLE = 2;
    public static final int RESPONSE_ERROR_SERVICE_UNKNOWN = 3;

    protected int response;

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    /**
     * The result is OK unless the object is null or has an "ExceptionType" key; every error case
     * is RESPONSE_ERROR_SERVICE_UNKNOWN.
     */
    public void fromJson(final JSONObject json) {
        if (json != null && !json.has(mExceptionTag))
            this.response = RESPONSE_OK;
        else
            this.response = RESPONSE_ERROR_SERVICE_UNKNOWN;
    }

    /**
     * Only a null array counts as an error; an empty array is OK.
     */
    public void fromJsonArray(final JSONArray json) {
        if (json == null)
            this.response = RESPONSE_ERROR_SERVICE_UNKNOWN;
        else
            this.response = RESPONSE_OK;
    }
}

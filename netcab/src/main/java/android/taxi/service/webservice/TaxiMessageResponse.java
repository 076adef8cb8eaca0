package android.taxi.service.webservice;

/**
 * The web-service reply of a request. The response codes and their parsing are those of
 * android.taxi.util.TaxiMessageResponse.
 */
public abstract class TaxiMessageResponse extends android.taxi.util.TaxiMessageResponse {
}

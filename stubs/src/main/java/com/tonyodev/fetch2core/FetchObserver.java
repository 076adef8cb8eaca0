/*
 * Stand-in for the Fetch download library (com.tonyodev.fetch2), which is not served: the members
 * the IPS payment app setup calls, downloading over HttpURLConnection.
 */
package com.tonyodev.fetch2core;

public interface FetchObserver<T> {
    void onChanged(T data, Reason reason);
}

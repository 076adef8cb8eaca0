/*
 * Stand-in for the Fetch download library (com.tonyodev.fetch2), which is not served: the members
 * the IPS payment app setup calls, downloading over HttpURLConnection.
 */
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same url and file give the same id. */
    public int getId() {
        return (url + "\n" + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}

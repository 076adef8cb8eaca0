/*
 * Stand-in for the Fetch download library (com.tonyodev.fetch2), which is not served: the members
 * the IPS payment app setup calls, downloading over HttpURLConnection.
 */
package com.tonyodev.fetch2;

public class Download {
    private final Request request;
    Status status = Status.ADDED;
    int progress;
    Error error = Error.NONE;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public Error getError() {
        return error;
    }
}

// Stand-in for Google Play services' Status (the on-device host is not here).
package com.google.android.gms.common.api;

public class Status {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

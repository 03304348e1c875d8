/*
 * A latitude and longitude pair in doubles, plus a NONE constant.
 */
package com.evsadex.fortmonitor.backend.data;

public class Position {
    public double latitude;
    public double longitude;

    public static final double NONE = -1000;

    public Position() {
    }

}

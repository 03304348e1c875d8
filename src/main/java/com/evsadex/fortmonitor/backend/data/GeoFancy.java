/*
 * A named shape with a circle, line or area type constant, a size, a color and an ordered list of
 * positions.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class GeoFancy {
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_LINE = 1;
    public static final int TYPE_AREA = 2;
    public long id;
    public String name;
    public int type;
    public int size;
    public int color;
    public List<Position> points = new ArrayList<>();


    public GeoFancy() {
    }
}

/*
 * A driver known by numeric id and name.
 */
package com.evsadex.fortmonitor.backend.data;

public class Driver {
    public long id;
    public String name;

    public Driver() {
    }
}

/*
 * A named command text that can be reused, starting with empty strings.
 */
package com.evsadex.fortmonitor.backend.data;

public class CommandTemplate {
    public String name;
    public String text;

    public CommandTemplate() {
        name = "";
        text = "";
    }
}

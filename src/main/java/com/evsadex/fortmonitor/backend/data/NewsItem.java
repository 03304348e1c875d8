/*
 * A news entry with a title, text and timestamp, which all start empty or zero.
 */
package com.evsadex.fortmonitor.backend.data;

public class NewsItem {
    public long id;
    public String title;
    public String text;
    public long timestamp;

    public NewsItem() {
        id = 0;
        title = "";
        text = "";
        timestamp = 0;
    }
}

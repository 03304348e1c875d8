/*
 * Holds one command, sent or received, with its text, timestamps and channel flag.
 */
package com.evsadex.fortmonitor.backend.data;

public class Command {
    public long id;
    public boolean isInput;
    public long creationTimestamp;
    public long operationTimestamp;
    public boolean isGprsChannel;
    public String text;

    public Command() {
        id = 0;
        isInput = false;
        creationTimestamp = 0;
        operationTimestamp = 0;
        // New commands default to the GPRS channel.
        isGprsChannel = true;
        text = "";
    }
}

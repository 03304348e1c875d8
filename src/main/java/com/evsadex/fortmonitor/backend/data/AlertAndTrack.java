/*
 * Pairs one track with one alert so both can be passed around together.
 */
package com.evsadex.fortmonitor.backend.data;

public class AlertAndTrack {
    public Track track;
    public Alert alert;
}

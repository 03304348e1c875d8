/*
 * On/off switches for news notifications and for each alert severity. All of them start false.
 */
package com.evsadex.fortmonitor.backend.data;

public class NotificationsConfiguration {
    public boolean newsEnabled;
    public boolean informationalAlertsEnabled;
    public boolean inessentialAlertsEnabled;
    public boolean seriousAlertsEnabled;
    public boolean criticalAlertsEnabled;

    public NotificationsConfiguration() {

    }
}

/*
 * Holds the fields of a support request: contact details, organization, vehicle and problem text.
 * All of them start null.
 */
package com.evsadex.fortmonitor.backend.data;

public class SupportRequest {
    public String name;
    public String position;
    public String organization;
    public String carMark;
    public String stateNumber;
    public String problem;
    public String phone;
    public String mail;

    public SupportRequest() {
    }
}

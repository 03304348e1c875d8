/*
 * Holds an account balance, its currency and the number of days left, and answers whether the
 * balance is low or present at all.
 */
package com.evsadex.fortmonitor.backend.data;

import android.text.TextUtils;

public class Balance {
    public double value;
    public String currency;
    public long daysLeft;
    public long isLowDaysLeftLimit;
    public String paymentUrl;
    public boolean isSupportRequestSupported;

    public Balance() {
    }

    public boolean isLow() {
        // The limit is inclusive, so 3 days left against a limit of 3 counts as low.
        return daysLeft <= isLowDaysLeftLimit;
    }

    public boolean isPresent() {
        return !TextUtils.isEmpty(currency);
    }
}

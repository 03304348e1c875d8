/*
 * Pairs a target tree with a server timestamp that starts at 0.
 */
package com.evsadex.fortmonitor.backend;

import com.evsadex.fortmonitor.backend.data.Target;

class TargetsTreeAndServerTime {
    public final Target.Tree targetsTree = new Target.Tree();
    public long serverTime = 0;
}

/*
 * Carries one batch of incremental server changes: per-target updates, alerts and the server time,
 * which DataCache.putUpdates applies to the cache and then stores as the last update timestamp.
 */
package com.evsadex.fortmonitor.backend;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.Position;
import com.evsadex.fortmonitor.backend.data.Target;

import java.util.ArrayList;
import java.util.List;

class DataUpdates {

	public final List<TargetUpdate> targetUpdates = new ArrayList<>();
	public final List<Alert> alerts = new ArrayList<>();
	public long serverTimestamp = 0;

	static class TargetUpdate {

		public long targetId = 0;
		public long latestDataReceiveTime = 0;
		public final Position position = new Position();
		public double rotateMapIconAngle = 0;
		public Target.Status status = new Target.Status();
		public int latestAlertLevel = 0;
	}
}

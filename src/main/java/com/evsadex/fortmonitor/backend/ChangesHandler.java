/*
 * Callback that a DataSource runs, with no arguments, on each state change.
 */
package com.evsadex.fortmonitor.backend;

public interface ChangesHandler {
	void handle();
}

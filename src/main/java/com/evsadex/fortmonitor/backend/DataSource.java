/*
 * Holds one piece of data with loading, error and preparing flags, and calls every subscribed
 * ChangesHandler on each state change. The first subscriber starts preparation through
 * onPrepareData. Subclasses then call onPrepareDataCompleted, and onRequestDataCompleted or
 * onUpdateDataCompleted, to update the flags and notify. When the last subscriber leaves,
 * onRecycleData runs and the source counts as unprepared again.
 */
package com.evsadex.fortmonitor.backend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DataSource<T> {

	/**
	 * A copy-on-write list lets a handler subscribe or unsubscribe while notifyChanges is
	 * iterating.
	 */
	private final List<ChangesHandler> changesHandlers = new CopyOnWriteArrayList<>();

	private T data;

	private boolean isLoading = false;
	private boolean isError = false;
	private boolean isPreparing = false;
	private boolean isPrepared = false;
	/**
	 * A request made while preparing waits for the cache read: an answer that came during that
	 * read would be overwritten by it.
	 */
	private boolean isRequestWaiting = false;

	DataSource(T defaultData) {
		data = defaultData;
	}

	public boolean isPreparing() {
		return isPreparing;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean isError() {
		return isError;
	}

	public T getData() {
		return data;
	}

	public void subscribeToChanges(ChangesHandler handler) {
		changesHandlers.add(handler);

		// Only the first subscriber starts preparation; later ones join a source that is already
		// preparing or prepared.
		if (changesHandlers.size() == 1) {
			isPreparing = true;
			notifyChanges();

			onPrepareData();
		}
	}

	void onPrepareDataCompleted() {
		isPreparing = false;
		isPrepared = true;
		notifyChanges();
		if (isRequestWaiting) {
			isRequestWaiting = false;
			onRequestData();
		}
	}

	public void unsubscribeFromChanges(ChangesHandler handler) {
		changesHandlers.remove(handler);

		if (changesHandlers.size() == 0) {
			onRecycleData();
			isPrepared = false;
		}
	}

	public void requestData() {
		isLoading = true;
		isError = false;
		notifyChanges();

		if (isPreparing) isRequestWaiting = true;
		else onRequestData();
	}

	void setData(T data) {
		this.data = data;
	}

	boolean isPrepared() {
		return isPrepared;
	}

	void notifyChanges() {
		for (ChangesHandler changesHandler : changesHandlers)
			changesHandler.handle();
	}

	/**
	 * Ends an explicit request, whereas calling onUpdateDataCompleted alone leaves isLoading
	 * unchanged.
	 */
	void onRequestDataCompleted(boolean isError) {
		isLoading = false;
		onUpdateDataCompleted(isError);
	}

	void onUpdateDataCompleted(boolean isError) {
		this.isError = isError;
		notifyChanges();
	}

	abstract void onPrepareData();

	abstract void onRequestData();

	abstract void onRecycleData();

    public boolean isNotRequestedYet() {
        return false;
    }
}

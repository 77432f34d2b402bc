package org.telvolor.client;

/**
 * Used as callback with a data
 * @param <T> type of data
 */
public interface Callback<T> {
	/**
	 * lastAction names the event, such as a service's *_CHANGED constant; value carries the data
	 * or the service.
	 */
	void call(String lastAction, T value);
}

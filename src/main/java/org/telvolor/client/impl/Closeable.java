/*
 * Contract for objects that can be closed and report being closed.
 */
package org.telvolor.client.impl;

public interface Closeable {

	boolean isClosed();

	void close();

}

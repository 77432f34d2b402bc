package org.telvolor.client;

/**
 * Implementations receive the ServiceCenter on connect and must drop their reference on disconnect
 * without stopping the service.
 */
public interface Client {
	
	/**
	 * Implementations may keep client as the local variable for service connection.
	 * @param serviceCenter
	 * @see #serviceDisconnect()
	 */
	public void serviceConnect(ServiceCenter serviceCenter);
	
	/**
	 * Clients should clean the local ServiceCenter.<br>
	 * Do NOT stop the service here!
	 * @see #serviceConnect(ServiceCenter)
	 */
	public void serviceDisconnect();

}

/*
 * Acts as one Client that fans connection events out to a list of child clients, while also
 * exposing them as a List. Adding or replacing a child while a ServiceCenter is held connects it
 * at once, and removing or replacing one disconnects the old child, so children follow the
 * manager's own connection. List changes are synchronized on the internal list; connect and
 * disconnect calls on children made by add, remove and set run outside that lock.
 */
package org.telvolor.utils;

import java.util.AbstractList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;

public class ClientManager extends AbstractList<Client> implements Client {
	private LinkedList<Client> clients;
	private ServiceCenter serviceCenter;

	public ServiceCenter serviceCenter() {
		return serviceCenter;
	}

	public ClientManager() {
		clients = new LinkedList<Client>();
	}

	@Override
	public void add(int location, Client object) {
		synchronized (clients) {
			clients.add(location, object);
		}
		if (serviceCenter != null)
			object.serviceConnect(serviceCenter);
	}

	@Override
	public Client get(int location) {
		synchronized (clients) {
			return clients.get(location);
		}
	}

	@Override
	public Client remove(int location) {
		Client c;
		synchronized (clients) {
			c = clients.remove(location);
		}
		if (serviceCenter != null && c != null) {
			c.serviceDisconnect();
		}
		return c;
	}

	@Override
	public Client set(int location, Client object) {
		Client c;
		synchronized (clients) {
			c = clients.set(location, object);
		}
		if (serviceCenter != null) {
			c.serviceDisconnect();
			object.serviceConnect(serviceCenter);
		}
		return c;
	}

	@Override
	public int size() {
		synchronized (clients) {
			return clients.size();
		}
	}

	@Override
	public void serviceConnect(ServiceCenter services) {
		synchronized (clients) {
			this.serviceCenter = services;
			// Iterates a copy of the list rather than the live one.
			for (Client c : (Iterable<Client>) clients.clone()) {
				c.serviceConnect(serviceCenter);
			}
		}
	}

	@Override
	public void serviceDisconnect() {
		synchronized (clients) {
			if (serviceCenter != null) {
				// Disconnects children in reverse list order, last added first.
				ListIterator<Client> iterator = ((List<Client>) this.clients
						.clone()).listIterator(this.clients.size());
				while (iterator.hasPrevious()) {
					iterator.previous().serviceDisconnect();
				}
				this.serviceCenter = null;
			}
		}
	}

}

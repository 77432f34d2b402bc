package org.telvolor.data;

/**
 * Sender or recipient of a greeting card.
 */
public class Recipient {
	public final String name;
	public final String email;

	public Recipient(String name, String email) {
		this.name = name;
		this.email = email;
	}
}

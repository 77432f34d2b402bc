package org.telvolor.client;

import java.util.List;

import org.telvolor.data.CardInfo;
import org.telvolor.net.GreetingCardServer;

public interface GreetingCardService {
	
	/**
	 * When you want to catch user go to somewhere, e.g., view another pebble.<br>
	 * @param listener Callback with the card info which user want to go from the list.
	 */
	public void setGotoListener(Callback<CardInfo> listener);

	
	public void gotoCard(CardInfo card);
	/**
	 * 
	 * @param req
	 * @param listener get if this calling was discarded.
	 * @return true if this req is in preparing, and user CAN DISCARD it or
	 * 			it has been posted, but not canceled yet.
	 */
	public boolean postGreetingCard(GreetingCardServer.CardRequest req, Callback<Boolean> listener);
	/**
	 * Takes the same request and listener that were given to postGreetingCard.
	 */
	public void discardGreetingCard(GreetingCardServer.CardRequest req, Callback<Boolean> listener);
	
	
	/**
	 * Lookups are keyed by email_hash; discardTopList cancels one with the same key and listener.
	 */
	public List<CardInfo> topList(String email_hash, Callback<List<CardInfo>> listener);
	public void discardTopList(String email_hash, Callback<List<CardInfo>> listener);
}

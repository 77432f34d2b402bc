/*
 * Posts greeting cards and fetches a per-user top list of cards through the shared network
 * service. Each request is wrapped in a NetworkRunnable whose equals lets the service spot
 * duplicates and remove queued work. The top list is held through a WeakReference tied to the last
 * fetched email hash, so topList returns it while it is still reachable and otherwise queues a
 * fetch, returns null and delivers the list through the callback. gotoCard passes a card to a
 * single weakly held listener.
 */
package org.telvolor.client.impl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.List;

import org.telvolor.client.Callback;
import org.telvolor.client.GreetingCardService;
import org.telvolor.data.CardInfo;
import org.telvolor.net.GreetingCardServer;
import org.telvolor.net.NetProgress;
import org.telvolor.net.NetResult;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class GreetingCardServiceImpl implements GreetingCardService {

	/**
	 * Written together with cachedEmailHash by ListNetImpl.run; a cached list is only returned
	 * when the hash matches.
	 */
	WeakReference<List<CardInfo>> weakCards =
			null;
	private String cachedEmailHash;
	private Context context;
	private NetworkServiceImpl network;
	private GreetingCardServer server;
	private WeakReference<Callback<CardInfo>> listener;
	
	public GreetingCardServiceImpl(ServiceCenterImpl services) {
		context = services.getContext();
		server = services.getGreetingCardServer();
		network = services.getNetworkService();
	}

	/**
	 * Returns false when an equal post (same CardRequest) is already held by the network service;
	 * in that case this callback is not attached.
	 */
	public boolean postGreetingCard(GreetingCardServer.CardRequest request,
			Callback<Boolean> callback) 
	{
		//Abort if there is a same net task
		PostCardNetImpl netImpl = new PostCardNetImpl(request, callback);
		if (network.get(netImpl) == null) {
			//Put request into background
			network.add(netImpl);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Equality ignores the callback, so any queued post of the same request is removed.
	 */
	public void discardGreetingCard(GreetingCardServer.CardRequest request,
			Callback<Boolean> callback) {
		//remove request
		PostCardNetImpl netImpl = new PostCardNetImpl(request, callback);
		network.remove(netImpl);
	}
	
	public List<CardInfo> topList(String emailHash, Callback<List<CardInfo>> callback) {
		// Yields null when nothing is cached, when the hash differs, or when the list has been
		// collected; emailHash must not be null.
		List<CardInfo> cards = weakCards == null || !emailHash.equals(cachedEmailHash) ? null : weakCards.get();
		if (cards == null) {
			//load
			ListNetImpl net = new ListNetImpl(emailHash, callback);
			ListNetImpl add = (ListNetImpl)network.add(net);
			// add returned an existing task for the same e-mail hash. Its callback is replaced, so
			// only the latest caller is told.
			if (add != net) {
				add.callback = callback;
			}
		} 
		return cards;
	}
	
	public void discardTopList(String emailHash,
			Callback<List<CardInfo>> callback) {
		ListNetImpl net = new ListNetImpl(emailHash, callback);
		network.remove(net);
	}

	/**
	 * Posts a single card; it reports that it cannot be cancelled for a higher-priority task and
	 * returns the lowest priority value used in this file.
	 */
	class PostCardNetImpl implements NetworkRunnable, NetProgress {

		private GreetingCardServer.CardRequest card;
		private HttpPost post;
		private Callback<Boolean> callback;

		public PostCardNetImpl(GreetingCardServer.CardRequest card,
				Callback<Boolean> callback) {
			this.card = card;
			this.callback = callback;
		}

		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpPost) {
				post = (HttpPost)request;
			}
		}

		public void progress(int percentage, int status) {
			//do nothing
		}

		public void cancel() {
			if (post != null) {
				post.abort();
			}
		}

		public boolean cancelable(NetworkRunnable higherPriorityRunnable) {
			return false;
		}

		public float priority() {
			return 0f;
		}

		public void run(HttpClient httpClient) {
			// post is cleared once the call returns, so a later cancel() has nothing to abort.
			NetResult result = server.postCard(httpClient, card, this);		
			post = null;
			// The callback receives the card's shid and whether the post succeeded.
			callback.call(card.cardInfo.shid(), result.success);
		}
		
		public boolean equals(Object obj) {
			return obj instanceof PostCardNetImpl &&
					((PostCardNetImpl)obj).card.equals(this.card);
		}
		
		public int hashCode() {
			return card.hashCode();
		}
		
		public String toString() {
			return "post card: shid=" + card.cardInfo.shid();
		}
	}
	
	/**
	 * Fetches one user's top list; unlike a post, it agrees to be cancelled for a higher-priority
	 * task.
	 */
	class ListNetImpl implements NetworkRunnable, NetProgress {
		
		private String emailHash;
		private HttpGet get;
		private Callback<List<CardInfo>> callback;
		
		public ListNetImpl(String emailHash, Callback<List<CardInfo>> callback) {
			this.emailHash = emailHash;
			this.callback = callback;
		}
		
		public void httpStart(HttpUriRequest request) {
			if (request instanceof HttpGet) {
				get = (HttpGet)request;
			}
		}

		public void progress(int percentage, int status) {
			// do nothing
		}

		public void cancel() {
			if (get != null) {
				get.abort();
				get = null;
			}
		}

		public boolean cancelable(NetworkRunnable higherPriorityRunnable) {
			return true;
		}

		public float priority() {
			return 1.0f;
		}

		public void run(HttpClient httpClient) {
			// readFromLocal currently always returns null, so every run goes to the network.
			List<CardInfo> cards = readFromLocal(emailHash);
			if (cards == null) {
				String url = "http://" + server.getRoutingManager().getMainServer() + "/top/" + emailHash;
				get = new HttpGet(url);
				InputStream ins = null;
				HttpEntity entity = null;
				try {
					HttpResponse response = httpClient.execute(get);
					entity = response.getEntity();
					// Integer division accepts any 2xx code; for example, 204 / 100 is 2.
					if (response.getStatusLine().getStatusCode() / 100 == 2) {
						//download is ok
						ins = entity.getContent();
						Reader input = new InputStreamReader(ins);
						cards = GreetingCardServer.pullCards(input);
						input.close();
					}
				} catch (Exception e) {
					// no-network exception
				} finally {
					if (ins != null) {
						try { ins.close(); } catch (IOException e) { }
					}
					if (entity != null) {
						// Consumes the entity on every path, including non-2xx responses and
						// exceptions.
						try { entity.consumeContent();} catch (IOException e) { }
					}
				}
			}
			// Runs even after a failure; a null result clears weakCards, so the next topList call
			// fetches again.
			cachedEmailHash = emailHash;
			weakCards = cards == null ? null : new WeakReference<List<CardInfo>>(cards);
			// The callback gets null when the fetch or the parse failed.
			callback.call(emailHash, cards);
		}
		
		
		/**
		 * Equal by e-mail hash only, so one fetch per hash is queued and discardTopList removes
		 * it regardless of callback.
		 */
		public boolean equals(Object obj) {
			return obj instanceof ListNetImpl && ((ListNetImpl)obj).emailHash.equals(emailHash);
		}
		
		public int hashCode() {
			return emailHash.hashCode();
		}
		
		public String toString() {
			return "top greeting card: category=" + this.emailHash;
		}
	}
	
	/**
	 * Names the cache file card-<hash>.xml in the app's files directory.
	 */
	protected File getFile(String emailHash) {
		return context.getFileStreamPath("card-" + emailHash + ".xml");
	}
	
	protected List<CardInfo> readFromLocal(String emailHash) {
		//TODO to read local cached files
		return null;
	}

	public void gotoCard(CardInfo card) {
		// The listener is held weakly, so once it has been collected gotoCard does nothing.
		Callback<CardInfo> l = listener==null?null:listener.get();
		if (l!=null) {
			l.call(card.shid(), card);
		}
	}

	public void setGotoListener(Callback<CardInfo> listener) {
		// Passing null clears the listener.
		this.listener = (listener == null) ? null : new WeakReference<Callback<CardInfo>>(listener);
	}
}

package org.telvolor.client.impl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.telvolor.client.SearchClient;
import org.telvolor.client.SearchService;
import org.telvolor.data.Pebble;
import org.telvolor.net.PebbleServer;
import org.telvolor.utils.CallbackListenerManager;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class SearchServiceImpl implements SearchService {
    /**
     * Key of the last client handed out. Only one key is remembered, so a different search
     * replaces it.
     */
    private String cachedUrl = null;
    /**
     * A soft reference lets an unused client be reclaimed under memory pressure; search then
     * builds a fresh one for the same key.
     */
    private SoftReference<SearchClientImpl> cachedClient = null;

    private ServiceCenterImpl services;
    private NetworkServiceImpl network;
    private PebbleServer pebbleServer;

    public SearchServiceImpl(ServiceCenterImpl services) {
        this.services = services;
        this.network = services.getNetworkService();
        this.pebbleServer = services.getPebbleServer();
    }

    @Override
    public SearchClient whatsNew() {
        final PebbleServer.SearchParam params = new PebbleServer.SearchParam();
        params.type = PebbleServer.SearchParam.TYPE_TIME;
        return search("search://whatsnew", params);
    }

    @Override
    public SearchClient searchKeywordByTime(String q) {
        final PebbleServer.SearchParam params = new PebbleServer.SearchParam();
        params.type = PebbleServer.SearchParam.TYPE_NAME;
        params.q = q;
        params.sort = PebbleServer.SearchParam.SORT_TIME;
        return search("search://q=" + q, params);
    }

    @Override
    public SearchClient searchKeywordByDistance(String q, int lat, int lon) {
        final PebbleServer.SearchParam params = new PebbleServer.SearchParam();
        params.type = PebbleServer.SearchParam.TYPE_NAME;
        params.q = q;
        params.latitude = lat;
        params.longitude = lon;
        params.sort = PebbleServer.SearchParam.SORT_DISTANCE;
        return search("search://q=" + q + "&lat=" + lat + "&lon=" + lon, params);
    }

    @Override
    public SearchClient searchKindByTime(String categoryId) {
        final PebbleServer.SearchParam params = new PebbleServer.SearchParam();
        params.type = PebbleServer.SearchParam.TYPE_KIND;
        params.q = categoryId;
        params.sort = PebbleServer.SearchParam.SORT_TIME;
        return search("search://kind=" + categoryId , params);
    }

    @Override
    public SearchClient searchKindByDistance(String categoryId, int lat, int lon) {
        final PebbleServer.SearchParam params = new PebbleServer.SearchParam();
        params.type = PebbleServer.SearchParam.TYPE_KIND;
        params.q = categoryId;
        params.latitude = lat;
        params.longitude = lon;
        params.sort = PebbleServer.SearchParam.SORT_DISTANCE;
        return search("search://kind=" + categoryId + "&lat=" + lat + "&lon=" + lon, params);
    }

    /**
     * On a cache hit the passed params are ignored, and the existing client keeps its loaded pages
     * and its own advanced start offset.
     */
    public SearchClient search(String url, final PebbleServer.SearchParam params) {
        SearchClientImpl client;
        if (url.equals(this.cachedUrl)) {
            // cachedClient is null before the first search, and get returns null once the referent
            // has been cleared.
            client = (cachedClient == null ? null : cachedClient.get());
            if (client != null) {
                return client;
            }
        }
        this.cachedUrl = url;
        client = new SearchClientImpl(params, url);
        this.cachedClient = new SoftReference<SearchClientImpl>(client);
        return client;
    }

    /**
     * One paged result set. It is itself the NetworkRunnable that requireMore queues and the
     * progress callback passed to PebbleServer.search.
     */
    class SearchClientImpl implements SearchClient, NetworkRunnable, PebbleServer.GetProgress {
        /**
         * lock() exposes this so that readers of pebbles() can exclude the appends that run makes
         * under the write lock from the network thread.
         */
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        final ArrayList<Pebble> pebbles = new ArrayList<Pebble>();
        final List<Pebble> unmodifiablePebbles = Collections.<Pebble>unmodifiableList(pebbles);
        PebbleServer.SearchParam params;

        final CallbackListenerManager<Integer> callbacks = new CallbackListenerManager<Integer>(32);
        /**
         * Stays -1 until the first successful page, which keeps isAll false before anything is
         * known.
         */
        int total = -1;
        String url;

        /**
         * Set when the client is queued and cleared in run after the server call, so repeated
         * requireMore calls enqueue one fetch at a time.
         */
        boolean isBusy;
        HttpPost post;
        boolean isFailed;
        boolean closed;

        public SearchClientImpl(PebbleServer.SearchParam params, String url) {
            this.url = url;
            this.params = params;
        }

        public boolean isClosed() {
            return this.closed;
        }

        @Override
        public void close() {
            this.closed = true;
        }

        /**
         * True once a successful fetch reported a total that the list has reached, for example
         * total 45 with 45 loaded. A failed last fetch keeps it false, so requireMore queues
         * again.
         */
        @Override
        public boolean isAll() {
            return !isBusy && !isFailed && pebbles != null && total >= 0 && pebbles.size() >= total;
        }

        @Override
        public boolean isBusy() {
            return isBusy;
        }

        @Override
        public CallbackListenerManager<Integer> listeners() {
            return callbacks;
        }

        @Override public ReadWriteLock lock() {
            return lock;
        }

        @Override
        public int total() {
            return total;
        }

        @Override
        public List<Pebble> pebbles() {
            return unmodifiablePebbles;
        }

        @Override
        public void requireMore() {
            if (!isAll() && !isBusy()) {
                network.add(this);
                isBusy = true;
            }
        }

        @Override
        public void pebble(Pebble pb) {
        }

        /**
         * Keeps the in-flight POST so that cancel can abort it; run clears it once the search
         * returns.
         */
        @Override
        public void httpStart(HttpUriRequest request) {
            if (request instanceof HttpPost) {
                post = (HttpPost) request;
            }
        }

        @Override
        public void progress(int finished, int total) {
        }

        @Override
        public void cancel() {
            if (post != null) {
                post.abort();
            }
        }

        @Override
        public boolean cancelable(NetworkRunnable higher) {
            return false;
        }

        @Override
        public float priority() {
            return 1;
        }

        /**
         * Listeners see 0 when the fetch starts, then the page size on success or -1 on failure. A
         * closed client reports -1 without contacting the server.
         */
        @Override
        public void run(HttpClient client) {
            if (isClosed()) {
                callbacks.callAll(url, -1);
                return;
            }

            callbacks.callAll(url, 0);
            final PebbleServer.SearchResult result = pebbleServer.search(client, params, this);
            isBusy = false;
            post = null;
            if (result.success) {
                isFailed = false;
                lock.writeLock().lock();
                try {
                    pebbles.addAll(Arrays.asList(result.pebbles));
                    total = result.total;
                    // Advances the offset for the next page: start 0 with size 20 makes the next
                    // request start at 20.
                    params.start = result.start + result.size;
                } finally {
                    lock.writeLock().unlock();
                }
                callbacks.callAll(url, result.size);
            } else {
                isFailed = true;
                callbacks.callAll(url, -1);
            }
        }
    }
}

/*
 * Runs network tasks on a pool of worker threads that take them from a queue ordered by ascending
 * priority value, so lower values run first and equal values keep arrival order. add() skips a
 * task that is already waiting (matched by equals). When a new task lands at the head, add() may
 * cancel and re-queue one running task with a higher value. Each worker owns its own HttpClient,
 * records the task it runs in current, and counts itself in workingThreads, which drives delayed
 * busy and idle notifications to the state listeners through stateHandler. close() and stopAll()
 * cancel the queued and running tasks and stop the workers.
 */
package org.telvolor.client.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.telvolor.client.Callback;
import org.telvolor.client.NetworkService;
import org.telvolor.common.Config;
import org.telvolor.net.PebkitHttpClient;
import org.telvolor.utils.CallbackListenerManager;
import org.telvolor.utils.CrashReport;
import org.telvolor.utils.LinkedBlockingQueue;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * 网络线程
 * <p/>
 * 通过优先级来控制下载任务
 */
public class NetworkServiceImpl implements NetworkService, Closeable {
    private static final String LOG_TAG = "pebkit";

    /**
     * Set once by close(); nothing reopens the service.
     */
    private boolean closed;
    /**
     * Number of workers currently inside task.run(); only its moves between 0 and 1 schedule state
     * messages.
     */
    private final AtomicInteger workingThreads = new AtomicInteger(0);
    private final CallbackListenerManager<Boolean> stateListeners = new CallbackListenerManager<Boolean>(32);
    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * service and listeners are called on that thread; message 1 reports busy (true), message 0
     * reports idle (false).
     */
    private final Handler stateHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    stateListeners.callAll("stateChanged", false);
                    break;
                case 1:
                    stateListeners.callAll("stateChanged", true);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    /**
     * Shared by every worker; take() blocks an idle worker until a task arrives.
     */
    private BlockingQueue queue;
    /**
     * Guarded by synchronizing on the list itself; add, remove, getInWorking and stopAll hold the
     * same monitor while iterating.
     */
    private ArrayList<WorkThread> threadPool;

    public NetworkServiceImpl() {
        this(Config.NETWORK_THREAD_COUNT);
    }

    public NetworkServiceImpl(int threadCount) {
        queue = new BlockingQueue();
        threadPool = new ArrayList<WorkThread>();
        // Starts the workers at once; a count of 0 leaves added tasks waiting until setThreadCount
        // raises it.
        setThreadCount(threadCount);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!isClosed()) {
            closed = true;
            // closed is set before stopAll, so isClosed() already reports true while workers are
            // being stopped.
            stopAll();
        }
    }

    protected boolean networkStatusDisabled() {
        return false;
    }

    @Override
    public int getThreadCount() {
        return threadPool.size();
    }

    @Override
    public void setThreadCount(int value) {
        synchronized (threadPool) {
            int t = threadPool.size();
            // Shrinking removes threads from the end of the list; each is flagged and interrupted
            // so a worker blocked in take() wakes, sees exit and ends, while a worker inside a
            // task leaves the loop once that task returns.
            while (value < t) {
                WorkThread wt = (WorkThread) threadPool.get(t - 1);
                wt.exit = true;
                wt.interrupt();
                threadPool.remove(wt);
                t = threadPool.size();
            }
            // Each new worker is started before it is added and begins taking tasks immediately.
            while (value > t) {
                WorkThread wt = new WorkThread();
                wt.start();
                threadPool.add(wt);
                t = threadPool.size();
            }
        }
    }

    public NetworkRunnable add(NetworkRunnable r) {
        // A task equal to one already waiting is not queued again; the waiting instance is
        // returned instead. Running tasks are not checked here.
        NetworkRunnable ret = getInQueue(r);
        if (ret == null) {
            if (queue.offer(r)) {
                ret = r;
                // Only a task that sorted to the head can pre-empt, since anything behind it would
                // not be taken next anyway.
                NetworkRunnable head = queue.peek();
                if (r == head) {
                    float rp = r.priority();
                    WorkThread blockThread = null;
                    NetworkRunnable blockTask = null;
                    float blockTaskPriority = Float.MAX_VALUE;
                    synchronized (threadPool) {
                        for (WorkThread t : threadPool) {
                            NetworkRunnable tc = t.current;
                            if (tc != null) {
                                float tp = tc.priority();
                                // Picks the running, cancelable task whose value is the smallest
                                // one still above rp. Example: rp = 1 with workers running values
                                // 2 and 5 selects the task at 2; running values of 1 or 0.5 are
                                // never chosen.
                                if (tp > rp && tp < blockTaskPriority) {
                                    if (tc.cancelable(r)) {
                                        blockThread = t;
                                        blockTask = tc;
                                        blockTaskPriority = tp;
                                    }
                                }
                            }
                        }
                    }
                    if (blockThread != null) {
                        // Clearing current first hides the task from getInWorking()/remove(). It
                        // is then cancelled and re-queued, so it runs again later after
                        // equal-priority tasks. A task that finished meanwhile is left alone.
                        if (blockThread.current == blockTask) {
                            blockThread.current = null;
                            blockTask.cancel();
                            queue.offer(blockTask);
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "NetworkServiceImpl.add, failed in queue.offer()");
            }
        }
        return ret;
    }

    /**
     * Matches by equals(), so a different instance describing the same work is found.
     */
    public NetworkRunnable getInQueue(NetworkRunnable r) {
        return queue.get(r);
    }

    public NetworkRunnable getInWorking(NetworkRunnable r) {
        synchronized (threadPool) {
            for (WorkThread t : threadPool) {
                if (t.current != null && t.current.equals(r)) {
                    return t.current;
                }
            }
        }
        return null;
    }

    /**
     * Checks running tasks first, then waiting ones; null when neither holds an equal task.
     */
    public NetworkRunnable get(NetworkRunnable r) {
        NetworkRunnable nr = getInWorking(r);
        if (nr == null) {
            nr = getInQueue(r);
        }
        return nr;
    }

    public boolean remove(NetworkRunnable r) {
        // A waiting task is just dropped; a running one is only told to cancel and stays in
        // current until its run() returns. Either case returns true.
        boolean ret = queue.remove(r);
        if (!ret) {
            synchronized (threadPool) {
                for (WorkThread t : threadPool) {
                    NetworkRunnable tc = t.current;
                    if (tc != null && tc.equals(r)) {
                        ret = true;
                        tc.cancel();
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public void stopAll() {
        // Emptying the queue first leaves the workers nothing new to take while they are being
        // stopped.
        queue.clear();
        synchronized (threadPool) {
            for (WorkThread t : threadPool) {
                NetworkRunnable tc = t.current;
                if (tc != null) {
                    tc.cancel();
                }
                t.exit = true;
                t.interrupt();
            }
            for (WorkThread t : threadPool) {
                try {
                    // Waits at most 1.5 s per worker, so this call can block for up to 1.5 s times
                    // the pool size.
                    t.join(1500);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "NetworkServiceImpl.stopAll, thread cannot stop, task=" + t.current);
                }
            }
        }
    }

    @Override
    public void addOnStateChangedListener(Callback<Boolean> listener, boolean weakRef) {
        stateListeners.addOnDataChangedListener(listener, weakRef);
    }

    @Override
    public void removeOnStateChangedListener(Callback<Boolean> listener) {
        stateListeners.removeOnDataChangedListener(listener);
    }

    @Override
    public int workingThreads() {
        return workingThreads.get();
    }

    /**
     * Keeps waiting tasks sorted by priority() by overriding how the utility queue links a new
     * element.
     */
    class BlockingQueue extends org.telvolor.utils.LinkedBlockingQueue<NetworkRunnable> {
        @Override
        protected void insert(NetworkRunnable x) {
            // Priority is read once; a task whose priority changes after it is queued keeps its
            // old position.
            float xp = x.priority();
            fullyLock();
            try {
                Node<NetworkRunnable> p = head;
                Node<NetworkRunnable> n = p.next;
                // Walks from the sentinel head and links x before the first node with a strictly
                // greater value, so ties go behind earlier arrivals. Example: with queue 1, 1, 3
                // and x = 1, x goes between the second 1 and the 3. If no node is greater,
                // super.insert appends x at the tail.
                while (p != last) {
                    if (n.item.priority() > xp) {
                        Node<NetworkRunnable> nx = new Node<NetworkRunnable>(x);
                        p.next = nx;
                        nx.next = n;
                        return;
                    }
                    p = n;
                    n = p.next;
                }
                super.insert(x);
            } finally {
                fullyUnlock();
            }
        }

        /**
         * Returns the queued element equal to r, or null when r is null or nothing matches.
         */
        public NetworkRunnable get(NetworkRunnable r) {
            if (r != null) {
                fullyLock();
                try {
                    Node<NetworkRunnable> h = head;
                    for (Node<NetworkRunnable> p = h.next; p != null; p = p.next) {
                        if (r.equals(p.item)) {
                            return p.item;
                        }
                    }
                } finally {
                    fullyUnlock();
                }
            }
            return null;
        }
    }

    /**
     * Adds the crashed worker's current task to the crash dump; the worker is held weakly so the
     * registered handler does not by itself keep the thread reachable.
     */
    private static class NetworkCrashReport extends CrashReport.CrashHandler {
        WeakReference<WorkThread> thread;

        public NetworkCrashReport(WorkThread thread) {
            this.thread = new WeakReference<WorkThread>(thread);
        }

        @Override
        public void dump(PrintStream out, Thread t, Throwable ex) {
            WorkThread thread = this.thread.get();
            if (thread != null) {
                out.println("NetworkService.WorkThread: current=" + thread.current);
                out.println();
            }
            ex.printStackTrace(out);
        }

    }

    /**
     * One worker. exit is its stop flag and current is the task it is running; add, remove and the
     * crash handler read current without locking.
     */
    class WorkThread extends Thread {
        final HttpClient httpClient;
        NetworkRunnable current;
        boolean exit;

        public WorkThread() {
            super("Network Work Thread");
            HttpParams params = PebkitHttpClient.getDefaultHttpParams();
            // SingleClientConnManager manages a single connection, which matches a client used
            // only by this thread.
            ClientConnectionManager conman = new SingleClientConnManager(params, PebkitHttpClient.getDefaultSchemeRegistry());
            httpClient = new PebkitHttpClient(conman, params);
            new NetworkCrashReport(this).register(this);
        }

        @Override
        public void run() {
            while (!exit) {
                NetworkRunnable task;
                try {
                    task = queue.take();
                    // current is set only after take() returns, so briefly a taken task is found
                    // neither in the queue nor in current.
                    current = task;
                } catch (InterruptedException e) {
                    // An interrupt while waiting just rechecks exit, which is why setThreadCount
                    // and stopAll interrupt.
                    continue;
                }
                // First worker to turn busy: drops a pending idle message and reports busy after
                // 200 ms.
                if (workingThreads.getAndIncrement() == 0) {
                    stateHandler.removeMessages(0);
                    stateHandler.sendEmptyMessageDelayed(1, 200);
                }
                task.run(httpClient);
                current = null;
                // Last worker to turn idle: drops a pending busy message and reports idle after
                // 600 ms; if another task starts within that time the idle message is removed
                // again and listeners see no change.
                if (workingThreads.decrementAndGet() == 0) {
                    stateHandler.removeMessages(1);
                    stateHandler.sendEmptyMessageDelayed(0, 600);
                }
            }
        }
    }
}

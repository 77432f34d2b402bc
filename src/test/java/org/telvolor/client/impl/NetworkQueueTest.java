/*
 * Queues jobs on a network service with no worker threads, then starts one worker and records the
 * order in which the jobs run. Job equality is by name, which lets the test check that adding an
 * equal job returns the queued one, and that a queued job can be removed before it runs.
 */
package org.telvolor.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tasks queued while no worker runs come out by ascending priority(), equal priorities in the
 * order they were added.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkQueueTest {
	/**
	 * Synchronized because the jobs add to it from the worker thread while the test thread reads
	 * it afterwards.
	 */
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

	private class Job implements NetworkRunnable {
		final String name;
		final float priority;
		/**
		 * Counted down once per run; the test waits on it before it reads the order.
		 */
		final CountDownLatch done;

		Job(String name, float priority, CountDownLatch done) {
			this.name = name;
			this.priority = priority;
			this.done = done;
		}

		@Override
		public void run(HttpClient client) {
			ran.add(name);
			done.countDown();
		}

		@Override
		public float priority() {
			return priority;
		}

		@Override
		public boolean cancelable(NetworkRunnable otherJob) {
			// No job ever cancels another, so every job that stays queued runs.
			return false;
		}

		@Override
		public void cancel() {
		}

		/**
		 * Only the name counts for equality and hashing; priority is ignored, so "c1" at priority
		 * 0 is the same job as "c1" at priority 3.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof Job && ((Job) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	@Test
	public void queuedTasksRunByPriorityThenFifo() throws Exception {
		// Zero threads: nothing runs while jobs are being added and removed, so the order is
		// decided by the queue alone.
		NetworkServiceImpl network = new NetworkServiceImpl(0);
		// Five counts for the five jobs left once the duplicate is refused and "z" is removed.
		CountDownLatch done = new CountDownLatch(5);
		try {
			Job c1 = new Job("c1", 3, done);
			network.add(c1);
			network.add(new Job("a1", 1, done));
			network.add(new Job("c2", 3, done));
			network.add(new Job("b1", 2, done));
			network.add(new Job("a2", 1, done));
			Job dropped = new Job("z", 0, done);
			network.add(dropped);
			// An equal task already queued is returned instead of queuing a second one.
			assertSame(c1, network.add(new Job("c1", 0, done)));
			assertTrue(network.remove(dropped));

			// A single worker takes the jobs one at a time, which makes the run order the queue
			// order.
			network.setThreadCount(1);
			assertTrue(done.await(10, TimeUnit.SECONDS));
			// Traced: priority 1 gives a1 then a2 in the order they were added, priority 2 gives
			// b1, and priority 3 gives c1 then c2.
			assertEquals(Arrays.asList("a1", "a2", "b1", "c1", "c2"), ran);
		} finally {
			network.close();
		}
	}
}

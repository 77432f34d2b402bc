/*
 * Passes items between threads. offer appends under the put lock and take removes from the front
 * under the take lock, so one producer and one consumer can work at the same time. The shared
 * count links the two sides: a taker waits on notEmpty while it is zero, and offer wakes a taker
 * only when it raises the count from zero. remove and clear change the whole list, so they take
 * both locks through fullyLock.
 */
package org.telvolor.utils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Unbounded linked queue with one lock for puts and one for takes. Unlike
 * java.util.concurrent.LinkedBlockingQueue, the list and its locks are open to subclasses, which
 * can override insert to place items elsewhere than at the tail.
 */
public class LinkedBlockingQueue<E> {
	protected static class Node<E> {
		public E item;
		public Node<E> next;

		public Node(E x) {
			item = x;
		}
	}

	/**
	 * Updated under either lock alone, so it has to be atomic for both sides to see one value.
	 */
	private final AtomicInteger count = new AtomicInteger();
	/** Sentinel: its item is always null and head.next is the first item. */
	protected Node<E> head;
	protected Node<E> last;

	private final ReentrantLock takeLock = new ReentrantLock();
	private final Condition notEmpty = takeLock.newCondition();
	private final ReentrantLock putLock = new ReentrantLock();

	public LinkedBlockingQueue() {
		// head and last start on the same sentinel, so in an empty queue head == last and
		// head.next is null.
		last = head = new Node<E>(null);
	}

	/**
	 * Links x into the list, at the tail here. Runs with the put lock held; offer counts the item
	 * afterwards.
	 */
	protected void insert(E x) {
		// Links the new node after the tail, then makes it the tail, in one step.
		last = last.next = new Node<E>(x);
	}

	/**
	 * Takes the first item off the list. Runs with the take lock held and count > 0.
	 */
	private E extract() {
		Node<E> h = head;
		Node<E> first = h.next;
		// Unlinks the old sentinel so it can be collected. first becomes the new sentinel, and its
		// item is cleared to keep that rule.
		h.next = null;
		head = first;
		E x = first.item;
		first.item = null;
		return x;
	}

	/**
	 * Locks both ends, always the put lock first.
	 */
	protected void fullyLock() {
		putLock.lock();
		takeLock.lock();
	}

	protected void fullyUnlock() {
		takeLock.unlock();
		putLock.unlock();
	}

	private void signalNotEmpty() {
		takeLock.lock();
		try {
			notEmpty.signal();
		} finally {
			takeLock.unlock();
		}
	}

	/**
	 * Never full, so it always returns true. A null item throws NullPointerException.
	 */
	public boolean offer(E e) {
		if (e == null)
			throw new NullPointerException();
		int c;
		putLock.lock();
		try {
			insert(e);
			c = count.getAndIncrement();
		} finally {
			putLock.unlock();
		}
		// c is the count before this item. Only the step from 0 to 1 can leave takers waiting, so
		// only then is the take lock taken to signal.
		if (c == 0)
			signalNotEmpty();
		return true;
	}

	/**
	 * Waits until an item is there and removes the first one.
	 */
	public E take() throws InterruptedException {
		E x;
		takeLock.lockInterruptibly();
		try {
			while (count.get() == 0)
				notEmpty.await();
			x = extract();
			// Other takers are woken here, since offer signals only on the step from empty.
			if (count.getAndDecrement() > 1)
				notEmpty.signal();
		} finally {
			takeLock.unlock();
		}
		return x;
	}

	/**
	 * The first item, or null when empty.
	 */
	public E peek() {
		// This check runs without the lock. head.next is checked again under the lock, because a
		// taker may have emptied the queue in between.
		if (count.get() == 0)
			return null;
		takeLock.lock();
		try {
			Node<E> first = head.next;
			return first == null ? null : first.item;
		} finally {
			takeLock.unlock();
		}
	}

	/**
	 * Removes the first item equal to o.
	 */
	public boolean remove(Object o) {
		if (o == null)
			return false;
		fullyLock();
		try {
			// trail stays one node behind p so that p can be unlinked. When p was the tail, last
			// moves back to trail.
			for (Node<E> trail = head, p = trail.next; p != null; trail = p, p = p.next) {
				if (o.equals(p.item)) {
					p.item = null;
					trail.next = p.next;
					if (last == p)
						last = trail;
					count.getAndDecrement();
					return true;
				}
			}
			return false;
		} finally {
			fullyUnlock();
		}
	}

	public void clear() {
		fullyLock();
		try {
			for (Node<E> p, h = head; (p = h.next) != null; h = p) {
				h.next = null;
				p.item = null;
			}
			// Every node after the old head has been unlinked and its item cleared, so the old
			// tail node becomes the new empty sentinel.
			head = last;
			count.set(0);
		} finally {
			fullyUnlock();
		}
	}
}

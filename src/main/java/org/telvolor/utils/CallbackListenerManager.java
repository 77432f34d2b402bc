/*
 * Keeps up to a fixed number of Callback listeners in two parallel arrays, each slot holding
 * either a strong reference in callbacks or a weak one in callbackWs. Slots stay packed from index
 * 0, so the first slot with neither reference marks the end and every scan stops there. Cleared
 * weak references are removed on sight by shifting later slots left, which is why scans step back
 * one index after a removal. Adding, removing, notifying and iterating all synchronize on the
 * manager.
 */
package org.telvolor.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.telvolor.client.Callback;

public class CallbackListenerManager<T> implements Iterable<Callback<T>> {
	private final int capacity;
	private final Callback<T>[] callbacks;
	private final WeakReference<Callback<T>>[] callbackWs;

	public CallbackListenerManager(int capacity) {
		this.capacity = capacity;
		// Generic arrays cannot be created directly, hence the raw arrays.
		this.callbacks = new Callback[capacity];
		this.callbackWs = new WeakReference[capacity];
	}

	public void addOnDataChangedListener(Callback<T> listener,
			boolean weakReference) {
		synchronized (this) {
			// Example with capacity 3 holding A strong, B weak and cleared, C strong: adding D
			// compares A, removes B so C moves to slot 1, rechecks slot 1, then stores D in the
			// now empty slot 2.
			for (int i = 0; i < capacity; i++) {
				Callback<T> cb = callbacks[i];
				boolean isWeak = false;
				if (cb == null) {
					WeakReference<Callback<T>> wcb = callbackWs[i];
					if (wcb == null) {
						// not exists, but wish to reuse slots[i]
						if (weakReference)
							callbackWs[i] = new WeakReference<Callback<T>>(
									listener);
						else
							callbacks[i] = listener;
						return;
					}
					cb = wcb.get();
					isWeak = true;
				}
				if (cb != null) {
					if (cb.equals(listener)) {
						if (isWeak && !weakReference) {
							// 需要变成强引用
							callbacks[i] = cb;
							callbackWs[i] = null;
						}
						return; // 回调已存在
					}
				} else {
					// 如果有弱引用已被释放，则释放槽位
					removeCallAt(i--);
				}
			}
		}
		// Reached only when every slot holds a live listener different from the given one.
		throw new IndexOutOfBoundsException("add listener exceed the capacity = " + capacity);
	}

	public void removeOnDataChangedListener(Callback<T> listener) {
		synchronized (this) {
			for (int i = 0; i < capacity; i++) {
				Callback<T> cb = callbacks[i];
				if (cb == null) {
					WeakReference<Callback<T>> wcb = callbackWs[i];
					if (wcb == null)
						return; // 没找到匹配项，已把所有LISTENER都试过
					cb = wcb.get();
				}
				if (cb != null) {
					if (cb.equals(listener)) {
						removeCallAt(i);
						return;
					}
				} else {
					// 弱引用被释放
					removeCallAt(i--);
				}
			}
		}
	}

	private void removeCallAt(int index) {
		synchronized (this) {
			// Shifts later slots one place left and empties the last one, keeping the slots
			// packed.
			for (int i = index, n = capacity - 1; i < n; i++) {
				this.callbacks[i] = this.callbacks[i + 1];
				this.callbackWs[i] = this.callbackWs[i + 1];
			}
			this.callbacks[capacity - 1] = null;
			this.callbackWs[capacity - 1] = null;
		}
	}

	public void callAll(String loaderKey, T val) {
		synchronized (this) {
			for (int i = 0; i < capacity; i++) {
				Callback<T> cb = callbacks[i];
				if (cb == null) {
					WeakReference<Callback<T>> wcb = callbackWs[i];
					if (wcb == null)
						return;
					cb = wcb.get();
				}
				if (cb != null) {
					// Listeners run while the manager's monitor is held.
					cb.call(loaderKey, val);
				} else {
					// 弱引用被释放
					removeCallAt(i--);
				}
			}
		}
	}

	@Override
	public Iterator<Callback<T>> iterator() {
		return new Iterator<Callback<T>>() {
			int index = 0;

			@Override
			public boolean hasNext() {
				// Removes cleared weak slots at the current index without advancing; only next
				// moves index forward.
				synchronized (CallbackListenerManager.this) {
					if (index < capacity) {
						Callback<T> callback = callbacks[index];
						if (callback == null) {
							WeakReference<Callback<T>> wcb = callbackWs[index];
							if (wcb != null) {
								Callback<T> referent = wcb.get();
								if (referent == null) {
									// 弱引用被释放，抹掉此列并继续扫下一个
									removeCallAt(index);
									// don't add index!
									return hasNext();
								}
								return true;
							}
						} else { // callback != null
							return true;
						}
					}
					return false;
				}
			}

			@Override
			public Callback<T> next() {
				synchronized (CallbackListenerManager.this) {
					if (index < capacity) {
						Callback<T> callback = callbacks[index];
						if (callback == null) {
							WeakReference<Callback<T>> wcb = callbackWs[index];
							if (wcb != null) {
								callback = wcb.get();
								if (callback == null) {
									// 弱引用被释放，抹掉此列并继续扫下一个
									removeCallAt(index);
									// don't add index!
									return next();
								} else {
									index++;
								}
							} else {
								// An empty slot makes next return null instead of throwing.
								callback = null;
							}
						} else { // callback != null
							index++;
						}
						return callback;
					}
					return null;
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}

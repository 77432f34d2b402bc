package org.telvolor.client;

public interface NetworkService {
	
	/**
	 * Size of the network worker pool; workingThreads reports how many are busy.
	 */
	public int getThreadCount();
	
	public void setThreadCount(int count);
	
	public int workingThreads();
	
	/**
	 * @param listener indicate if there are available threads of the network.
	 * @param weakReference whether the listener is held weakly
	 */
	public void addOnStateChangedListener(Callback<Boolean> listener,
			boolean weakReference);
	/**
	 * Pass the same listener instance that was added.
	 */
	public void removeOnStateChangedListener(Callback<Boolean> listener);
	
}

/*
 * Declares background jobs: user data sync, category and config updates, inappropriate-content
 * reports and crash reports.
 */
package org.telvolor.client;

public interface UpdateService {

	public abstract void syncUserData(boolean force);

	void updateCategories(Callback<CategoryManager> callback, boolean force);

	void updateConfig(boolean force);

	public abstract void reportInappropriate(String shid, String text, Callback<Boolean> callback);

	public abstract void sendCrashReport(boolean remove);

}

package org.telvolor.client.impl;

import org.apache.http.client.HttpClient;

/**
 * A network job given an HttpClient to run. Priority and cancelability let the scheduler order
 * jobs and drop them.
 */
public interface NetworkRunnable {


    public void run(HttpClient client);

    /** Returns higher values to run this job earlier and lower values to run later.
     * @return priority of this job
     */
    public float priority();

    /** Returns <b>true</b> if this job is not important now
     * and so it can be dropped by other higher priority job.
     * @param otherJob higher priority job to be run instead
     * @return <b>true</b> if this runnable is not important now, <b>false</b> otherwise
     */
    public boolean cancelable(NetworkRunnable otherJob);

    /** Stops the target job execution */
    public void cancel();


}

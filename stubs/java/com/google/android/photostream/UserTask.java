/*
 * Stand-in for com.google.android.photostream.UserTask, the task class of Google's Photostream
 * sample that android.os.AsyncTask grew from. It hands the work on to AsyncTask.
 */
package com.google.android.photostream;

import android.os.AsyncTask;

public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}

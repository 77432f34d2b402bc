/*
 * Declares the operations a YouTube upload service offers its clients; getVideoStatus both returns
 * a YoutubeVideoStatus and accepts a Callback of that type, and discardVideoStatus takes the same
 * id and callback pair.
 */
package org.telvolor.youtube;

import org.telvolor.client.Callback;
import org.telvolor.data.Pebble;
import org.telvolor.utils.WatchedInputStream;

/**
 * YoutubeService is the interface to the client-side video upload to YouTube.
 *
 */

public interface YoutubeService {
    boolean beginUpload(Pebble pebble);
    YoutubeVideoStatus getVideoStatus(String videoId, Callback<YoutubeVideoStatus> callback);
    void discardVideoStatus(String videoId, Callback<YoutubeVideoStatus> callback);
    void upload(YoutubeUploader uploader, WatchedInputStream.Listener listener);
    void resetAccount();
    void endUpload();
    void cancel();
}

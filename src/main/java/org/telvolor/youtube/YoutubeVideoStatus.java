/*
 * Value holder for whether a video can be played: an availability flag plus a numeric error code
 * and its reason text, all set once in the constructor.
 */
package org.telvolor.youtube;

/**
 * Whether a YouTube video can be played, as get_video_info reports it.
 */
public class YoutubeVideoStatus {
    public final boolean available;
    public final int errorCode;
    public final String error;

    public YoutubeVideoStatus(boolean available, int errorCode, String reason) {
        this.available = available;
        this.errorCode = errorCode;
        this.error = reason;
    }
}

/*
 * Recognises YouTube watch and thumbnail links by fixed http prefixes, pulls the v= parameter out
 * of a watch link, builds watch and image URLs from an id, and opens a video, trying named YouTube
 * player activities before a plain view intent.
 */
package org.telvolor.youtube;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * This class contains the utility methods to help, e.g.,
 * extract the video id from a youtube.com link and build
 * video and thumbnail URLs.
 *
 */

public class YoutubeHelper {

    public static boolean isYoutubeLink(String url) {
        return (url == null) ? false : url.startsWith("http://www.youtube.com/watch?v=");
    }

    public static String parseVideoId(String url) {
        String v = null;
        // Accepts any query after watch?, so v= may sit anywhere; for ...watch?feature=x&v=abc&t=1
        // the text after v= is "abc&t=1", which is cut at & to "abc".
        boolean isYoutubeLink = url.startsWith("http://www.youtube.com/watch?");
        try {
            if (isYoutubeLink) {
                String qs = url.substring(url.indexOf('?'));
                int vi = qs.indexOf("v=");
                if (vi >= 0) {
                    v = qs.substring(vi+2);
                    int amp = v.indexOf('&');
                    if (amp >= 0) {
                        v = v.substring(0, amp);
                    }
                }
            }
        }
        catch (Exception e) {}
        return v;
    }

    public static String getYoutubeUrl(String videoId) {
        return "http://www.youtube.com/watch?v=" + videoId;
    }

    public static String getThumbUrl(String videoId) {
        return "http://i.ytimg.com/vi/" + videoId + "/default.jpg";
    }
    
    public static String getFullsizeImageUrl(String videoId) {
        return "http://i.ytimg.com/vi/" + videoId + "/0.jpg";
    }

    public static boolean isYoutubeImage(String url) {
        return (url != null &&
                (url.startsWith("http://i.ytimg.com") ||
                 url.startsWith("http://img.youtube.com"))
               );
    }

    public static void watchVideo(Context context, String videoUri) {
        // Pairs of package and class name, tried in order as explicit components.
        final String[] packages = {
                "com.google.android.youtube",           "com.google.android.youtube.YouTubePlayer",
                "com.google.android.youtube",           "com.google.android.youtube.PlayerActivity",
        };
        int i = 0;
        for ( ; i < packages.length; i += 2) {
            String pn = packages[i];
            String cn = packages[i+1];
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUri));
                intent.setClassName(pn, cn);
                context.startActivity(intent);
                // Breaking leaves i below packages.length, which skips the generic fallback.
                break;
            }
            catch (ActivityNotFoundException e) {
            }
        }
        // Reached only when every listed player threw ActivityNotFoundException; the plain VIEW
        // intent lets the system pick a handler.
        if (i >= packages.length) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUri));
            context.startActivity(intent);
        }
    }
}

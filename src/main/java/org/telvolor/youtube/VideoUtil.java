/*
 * Static helpers for videos referenced by content URIs: a path-prefix test, a frame thumbnail,
 * playback through a viewer intent, and a signature built from the stream. Each method catches its
 * own failures, returning null or showing a toast instead of throwing.
 */
package org.telvolor.youtube;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

import org.telvolor.android.R;
import org.telvolor.utils.StringUtil;

/**
 * This class contains the bunch of utility functions to help
 * handle videos: thumbnails, playback and signatures.
 *
 */

public class VideoUtil {

    public static boolean isVideo(Uri uri) {
        return uri.toString().startsWith("content://media/external/video/");
    }

    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            // MediaMetadataRetriever is reached by reflection, so any missing class or method
            // lands in the catch and yields a null bitmap.
            Class<?> clazz = Class.forName("android.media.MediaMetadataRetriever");
            Object retriever = clazz.newInstance();
            Method setMode = clazz.getDeclaredMethod("setMode", int.class);
            setMode.invoke(retriever, 2); // MODE_CAPTURE_FRAME_ONLY
            Method setDataSource = clazz.getDeclaredMethod("setDataSource", Context.class, Uri.class);
            setDataSource.invoke(retriever, context, uri);
            try {
                Method captureFrame = clazz.getDeclaredMethod("captureFrame");
                bitmap = (Bitmap)captureFrame.invoke(retriever);
            }
            finally {
                // Release runs in finally so the retriever is freed even when captureFrame throws.
                Method release = clazz.getDeclaredMethod("release");
                release.invoke(retriever);
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return bitmap;
    }

    public static void watchVideo(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("video/*");
            intent.setData(uri);
            context.startActivity(intent);
        }
        catch (Exception e) {
            // Any failure to start a viewer, such as no matching activity, becomes a short toast.
            Toast.makeText(context, R.string.err_intent_reject, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getSignature(Context context, Uri uri) {
        String signature = null;
        // Only the first read of up to 100 KB is hashed, so large files are not read in full.
        byte[] buffer = new byte[100*1024];
        try {
            InputStream ins = context.getContentResolver().openInputStream(uri);
            int totalLen = ins.available();
            int len = ins.read(buffer);
            ins.close();
            if (len < 0) throw new IOException();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(buffer, 0, len);
            // The signature is the length from available(), formatted by StringUtil.fixHex with
            // width 8, followed by the MD5 digest in hex; any exception leaves it null.
            signature = StringUtil.fixHex(totalLen, 8) + StringUtil.byteArrayToHexString(md.digest());
        }
        catch (Exception e) {
        }
        return signature;
    }
}

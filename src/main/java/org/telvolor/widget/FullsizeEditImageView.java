/*
 * Shows one image of the post being composed, in full size with its caption. setIndex picks the
 * source: the local Uri while one is set, otherwise the url of the uploaded Media. serviceConnect
 * stores the post service and replays the index, because before the connection setIndex only
 * records it.
 */
package org.telvolor.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import org.telvolor.client.PostPebbleService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.Media;

/**
 * Full view of one entry of the post being composed: entry index of
 * PostPebbleService.images(), shown from its local Uri, or from the server copy once it has been
 * uploaded. A null index shows the empty placeholder.
 */
public class FullsizeEditImageView extends FullsizeImageView {

    private PostPebbleService postService;
    private Integer index;

    public FullsizeEditImageView(Context context) {
        super(context);
    }

    public FullsizeEditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullsizeEditImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void serviceConnect(ServiceCenter services) {
        super.serviceConnect(services);
        postService = services.getPostPebbleService();
        // An index set before the connection is shown now.
        setIndex(index);
    }

    @Override
    public void serviceDisconnect() {
        // Cleared before the base disconnect, so setIndex stops reading images once the service is
        // gone.
        postService = null;
        super.serviceDisconnect();
    }

    public void setIndex(Integer index) {
        this.index = index;
        if (index == null) {
            // The cast selects the String overload, since a bare null would also match the Uri
            // one.
            setImage((String) null);
            setCaption(null);
        } else if (postService != null) {
            PostPebbleService.ImageList images = postService.images();
            Uri uri = images.get(index);
            // Uri.EMPTY counts as no local file, so the uploaded copy is shown instead.
            if (uri != null && uri != Uri.EMPTY) {
                setImage(uri);
            } else {
                Media media = images.getUrl(index);
                // With neither a local Uri nor an uploaded Media, a null url clears the image.
                setImage(media == null ? null : media.url());
            }
            setCaption(images.getCaption(index));
        }
    }

    /**
     * @return the index shown, or -1 for none
     */
    public int getIndex() {
        // Maps null to -1 so callers get a plain int.
        return index == null ? -1 : index.intValue();
    }
}

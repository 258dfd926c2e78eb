package net.mivorio.dev459376.app637018;

import android.widget.ImageView;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

/**
 * An image load into a list row's image view; the row keeps it to cancel the load when recycled.
 */
public final class ImageTarget extends GlideDrawableImageViewTarget {

    public ImageTarget(ImageView view) {
        super(view);
    }
}

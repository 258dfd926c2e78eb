package net.mivorio.dev459376.app637018;

import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * Glide target over a row's own view: clearing it cancels a load still tied to that view.
 */
final class ClearViewAction extends ViewTarget<View, Object> {

    ClearViewAction(ItemViewHolder holder) {
        super(holder.itemView);
    }

    @Override
    public void onResourceReady(Object resource, GlideAnimation<? super Object> glideAnimation) {
    }
}

/*
 * Holds a row's data, built through a Builder. Only some setters have an effect: they store the
 * title, subtitle, description, square image URL, Glide signature and drawable, icon and click
 * handler, and build copies these into final fields. The other setters return the builder
 * unchanged, so chains written for richer rows still compile and run. state, headerImage and
 * imageTargets are not set by the builder and stay null until other code assigns them.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Key;

import java.util.List;

/**
 * What one row of a TitleListAdapter list shows, read by the row's binding.
 */
public final class ItemViewModel {

    public final String title;
    public final String subtitle;
    public final String description;
    public final String squareImageUrl;
    /**
     * Glide cache key for the square image; a different signature makes Glide load the same URL
     * again instead of reusing its cached result.
     */
    public final Key squareImageSignature;
    /**
     * Drawable resource id passed along with the square image; 0 when setSquareImageWithDrawable
     * was never called.
     */
    public final int squareImageDrawable;
    /**
     * 0 when setIcon was never called.
     */
    public final int icon;
    public final ClickHandler clickHandler;

    ItemState state;
    Drawable headerImage;
    /**
     * The row's list of running image loads; the binding adds the loads it starts.
     */
    public List<ImageTarget> imageTargets;

    /**
     * Copies the builder's values once, so setter calls made after build do not change a model
     * already built.
     */
    private ItemViewModel(Builder builder) {
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        squareImageUrl = builder.squareImageUrl;
        squareImageSignature = builder.squareImageSignature;
        squareImageDrawable = builder.squareImageDrawable;
        icon = builder.icon;
        clickHandler = builder.clickHandler;
    }

    public static final class Builder {

        private String title;
        private String subtitle;
        private String description;
        private String squareImageUrl;
        private Key squareImageSignature;
        private int squareImageDrawable;
        private int icon;
        private ClickHandler clickHandler;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        // The list_title_01 row shows only the square image, so the wide and fallback images, the
        // layout, the colour, the cache setting and the context are not kept.
        public Builder setWideImage(String url, Key signature) {
            return this;
        }

        public Builder setWideImageWithDrawable(String url, Key signature, int drawable) {
            return this;
        }

        public Builder setFallbackImage(String url, Key signature) {
            return this;
        }

        public Builder setFallbackImageWithDrawable(String url, Key signature, int drawable) {
            return this;
        }

        /**
         * The only image setter that stores anything; a later call replaces all three values
         * together.
         */
        public Builder setSquareImageWithDrawable(String url, Key signature, int drawable) {
            squareImageUrl = url;
            squareImageSignature = signature;
            squareImageDrawable = drawable;
            return this;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setLayout(int layout) {
            return this;
        }

        public Builder setColor(int color) {
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            return this;
        }

        public Builder setClickHandler(ClickHandler clickHandler) {
            this.clickHandler = clickHandler;
            return this;
        }

        public Builder setContext(Context context) {
            return this;
        }

        /**
         * Each call returns a new model from the builder's current values, so one builder can
         * produce several models.
         */
        public ItemViewModel build() {
            return new ItemViewModel(this);
        }
    }
}

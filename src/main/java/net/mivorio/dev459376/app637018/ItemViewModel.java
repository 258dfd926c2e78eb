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
    public final String wideImageUrl;
    public final Key wideImageSignature;
    public final int wideImageDrawable;
    public final String fallbackImageUrl;
    public final Key fallbackImageSignature;
    public final int fallbackImageDrawable;
    public final String squareImageUrl;
    public final Key squareImageSignature;
    public final int squareImageDrawable;
    public final int icon;
    public final int layout;
    public final int color;
    public final boolean cacheEnabled;
    public final ClickHandler clickHandler;
    public final Context context;

    ItemState state;
    Drawable headerImage;
    /**
     * The row's list of running image loads; the binding adds the loads it starts.
     */
    public List<ImageTarget> imageTargets;

    private ItemViewModel(Builder builder) {
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        wideImageUrl = builder.wideImageUrl;
        wideImageSignature = builder.wideImageSignature;
        wideImageDrawable = builder.wideImageDrawable;
        fallbackImageUrl = builder.fallbackImageUrl;
        fallbackImageSignature = builder.fallbackImageSignature;
        fallbackImageDrawable = builder.fallbackImageDrawable;
        squareImageUrl = builder.squareImageUrl;
        squareImageSignature = builder.squareImageSignature;
        squareImageDrawable = builder.squareImageDrawable;
        icon = builder.icon;
        layout = builder.layout;
        color = builder.color;
        cacheEnabled = builder.cacheEnabled;
        clickHandler = builder.clickHandler;
        context = builder.context;
    }

    public static final class Builder {

        private String title;
        private String subtitle;
        private String description;
        private String wideImageUrl;
        private Key wideImageSignature;
        private int wideImageDrawable;
        private String fallbackImageUrl;
        private Key fallbackImageSignature;
        private int fallbackImageDrawable;
        private String squareImageUrl;
        private Key squareImageSignature;
        private int squareImageDrawable;
        private int icon;
        private int layout;
        private int color;
        private boolean cacheEnabled;
        private ClickHandler clickHandler;
        private Context context;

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

        public Builder setWideImage(String url, Key signature) {
            return setWideImageWithDrawable(url, signature, 0);
        }

        public Builder setWideImageWithDrawable(String url, Key signature, int drawable) {
            wideImageUrl = url;
            wideImageSignature = signature;
            wideImageDrawable = drawable;
            return this;
        }

        public Builder setFallbackImage(String url, Key signature) {
            return setFallbackImageWithDrawable(url, signature, 0);
        }

        public Builder setFallbackImageWithDrawable(String url, Key signature, int drawable) {
            fallbackImageUrl = url;
            fallbackImageSignature = signature;
            fallbackImageDrawable = drawable;
            return this;
        }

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
            this.layout = layout;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public Builder setClickHandler(ClickHandler clickHandler) {
            this.clickHandler = clickHandler;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public ItemViewModel build() {
            return new ItemViewModel(this);
        }
    }
}

/*
 * Fills a RecyclerView with rows taken position by position from parallel string arrays, then
 * extraCount more rows generated from format strings. Each bind builds an ItemViewModel, attaches
 * the holder's image targets, and pushes the model into the row's data binding. Resource rows take
 * their colour and images from the theme resolved for the intent built for that position.
 * Recycling undoes the bind count and cancels the holder's Glide loads.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.databinding.ObservableInt;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.signature.EmptySignature;

public final class TitleListAdapter extends RecyclerView.Adapter {

    private static final Object LOCK = new Object();
    private String[] titles;
    private String[] subtitles;
    private String[] descriptions;
    private String titleFormat;
    private String subtitleFormat;
    private String descriptionFormat;
    private String imageUrlFormat;
    /**
     * Theme attributes read from each row's themed context in onCreateModel; an attribute of 0, as
     * the fallback pair has here, yields no URL, no signature and drawable 0.
     */
    private int wideImageDrawableAttr = R.attr.activity_wide_image_drawable;
    private int wideImageUrlAttr = R.attr.activity_wide_image_url;
    private int fallbackDrawableAttr = 0;
    private int fallbackUrlAttr = 0;
    private int squareImageDrawableAttr = R.attr.activity_square_image_drawable;
    private int squareImageUrlAttr = R.attr.activity_square_image_url;
    /**
     * The same instance is handed to every binding, so setting it lets all rows react to one
     * selection.
     */
    final ObservableInt selectedPosition = new ObservableInt();
    private final String tag;
    private int classesResId;
    /**
     * Generated rows appended after the resource rows; getItemCount adds this to titles.length.
     */
    private int extraCount;
    /**
     * Added to the position only when formatting generated image URLs, so the URL index can differ
     * from the row number.
     */
    private int extraOffset;
    private TypedArray iconsArray;
    private ViewDataBinding footerBinding;
    private int cacheSize = 10;
    private int pageSize = 10;
    private ClickHandler owner;
    /**
     * Rises on each bind and falls on each recycle, so it roughly tracks how many rows currently
     * hold data; the listener receives it together with the item count.
     */
    private int boundCount;
    private RecyclerView recyclerView;

    OnItemBindListener listener;
    boolean cacheEnabled;
    protected int itemLayout = R.layout.list_title_01;
    private ItemState[] itemCache;

    public static void prepare() {
    }

    public TitleListAdapter(Context context, ClickHandler owner, String tag) {
        this.owner = owner;

        Resources res = context.getResources();
        if (res != null) {
            // onCreateModel indexes all three arrays with the same position, so subtitles and
            // descriptions need at least as many entries as titles.
            titles = res.getStringArray(R.array.activity_000_titles);
            subtitles = res.getStringArray(R.array.activity_000_subtitles);
            descriptions = res.getStringArray(R.array.activity_000_descriptions);
            classesResId = R.array.activity_000_classes;

            // The icon array is optional: when it is missing, the field stays null and every row
            // gets icon 0.
            try {
                iconsArray = res.obtainTypedArray(R.array.activity_000_icons_48dp);
            } catch (Resources.NotFoundException ignored) {
                iconsArray = null;
            }
        }
        cacheEnabled = false;

        this.tag = tag;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        ViewDataBinding binding =
                DataBindingUtil.inflate(LayoutInflater.from(context), itemLayout, parent, false);
        // With shared footers, the first holder created inflates one footer, and all later holders
        // reuse it.
        if (footerBinding == null && !ResourceUtils.needsPerItemBinding()) {
            footerBinding =
                    DataBindingUtil.inflate(LayoutInflater.from(context), itemLayout, parent, false);
        }
        binding.setVariable(BR.footer, footerBinding);
        binding.setVariable(BR.selectedPosition, selectedPosition);
        binding.setVariable(BR.tag, tag);
        return new ItemViewHolder(binding);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        final ItemViewHolder holder = (ItemViewHolder) rvHolder;
        boundCount += 1;
        if (listener != null) {
            listener.onItemBound(boundCount, getItemCount());
        }

        ViewDataBinding binding = holder.binding;
        binding.setVariable(BR.textGravity, Gravity.START);
        binding.setVariable(BR.position, holder.getAdapterPosition());
        Context context = binding.getRoot().getContext();

        // In per-item mode, each bind replaces the footer set at creation with a newly inflated
        // one.
        if (ResourceUtils.needsPerItemBinding()) {
            binding.setVariable(BR.footer, DataBindingUtil.inflate(LayoutInflater.from(context), itemLayout, null, false));
        }

        if (position < titles.length) {
            Intent intent = IntentLauncher.createIntent(context,
                    classesResId,
                    position);
            ResourceUtils.getThemeId(context, intent);
        }
        // Entries are created lazily on first bind, so only positions shown while caching is on
        // get an ItemState.
        if (cacheEnabled && itemCache != null && position < itemCache.length) {
            if (itemCache[position] == null)
                itemCache[position] = new ItemState(cacheSize);
        }

        if (listener != null) {
            listener.onPositionBound(position);
        }

        ItemViewModel itemViewModel;
        // With 5 titles, extraCount 3 and extraOffset 100, position 6 is generated: the title and
        // subtitle format 6, and both the wide and the fallback image URLs format 106.
        if (extraCount > 0 && position >= titles.length) {
            // Items past the resource arrays are built from the format strings
            itemViewModel = new ItemViewModel.Builder()
                    .setCacheEnabled(cacheEnabled)
                    .setTitle(String.format(titleFormat, position))
                    .setSubtitle(String.format(subtitleFormat, position))
                    .setDescription(descriptionFormat)
                    .setWideImage(String.format(imageUrlFormat, extraOffset + position),
                            EmptySignature.obtain())
                    .setFallbackImage(String.format(imageUrlFormat, extraOffset + position),
                            EmptySignature.obtain())
                    .setLayout(itemLayout)
                    .setClickHandler(owner)
                    .build();
        } else {
            itemViewModel = onCreateModel(context, position);
            binding.setVariable(25, itemViewModel);
        }
        if (itemCache != null && position < itemCache.length) {
            itemViewModel.state = itemCache[position];
        } else {
            itemViewModel.state = null;
        }

        itemViewModel.headerImage = null;
        // The model shares the holder's target list, which onViewRecycled cancels and empties.
        itemViewModel.imageTargets = holder.imageTargets;
        binding.setVariable(25, itemViewModel);
        // Applies the bindings now instead of on the next frame, so the row shows its new data
        // before it is measured and drawn.
        binding.executePendingBindings();
    }

    @Override
    public final boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ItemViewHolder h = (ItemViewHolder) holder;
        boundCount -= 1;
        // Cancels every Glide load tied to this holder: the holder-level action, each recorded
        // target, then the item image view. Without this, a late load could land in a row that now
        // shows another position.
        ClearViewAction clearViewAction = new ClearViewAction(h);
        Glide
                .clear(clearViewAction);
        for (ImageTarget imageTarget : h.imageTargets) {
            Glide
                    .clear(imageTarget);
        }
        h.imageTargets.clear();
        if (h.binding != null) {
            Context context = h.itemView.getContext();
            // A context that implements ItemImageProvider picks the image view out of the binding;
            // otherwise the view with id itemImage is used. A missing view is skipped.
            if (context instanceof ItemImageProvider) {
                ImageView itemImage = (ImageView) ((ItemImageProvider) context).getItemImageViewFromBinding(h.binding);
                if (itemImage != null) {
                    Glide
                            .clear(itemImage);
                }
            } else {
                ImageView itemImage = (ImageView) h.itemView.findViewById(R.id.itemImage);
                if (itemImage != null) {
                    Glide
                            .clear(itemImage);
                }
            }
        }

        super.onViewRecycled(h);
    }


    @Override
    public final int getItemCount() {
        return titles.length + extraCount;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final long getItemId(int position) {
        // -1 equals RecyclerView.NO_ID, so rows have no stable ids.
        return -1L;
    }


    /**
     * Signs a non-null URL with the app's version signature, so Glide reloads its cached copy
     * after the app version changes; a null URL gives a null key.
     */
    private static Key getSignature(Context context, String url) {
        Key signature = null;
        if (url != null) {
            signature = ApplicationVersionSignature.obtain(context);
        }
        return signature;
    }

    /**
     * Turns a theme attribute into a URI for the resource it points to; returns null when the
     * attribute is 0 or resolves to resource 0.
     */
    private static String resolveAttrString(Context context, int attr) {
        int resId;
        String string = null;
        if (attr != 0 && (resId = ResourceUtils.getResourceIdAttr(context, attr)) != 0) {
            string = ResourceUtils.getResourceUri(context, resId);
        }
        return string;
    }

    /**
     * Reads a string from a theme attribute and treats an empty string as absent, so callers fall
     * back to the drawable attribute.
     */
    private static String resolveStringRes(Context context, int attr) {
        String string = null;
        if (attr != 0) {
            string = ResourceUtils.getStringAttr(context, attr);
            if ("".equals(string)) {
                string = null;
            }
        }
        return string;
    }

    /**
     * Uses the theme that ResourceUtils reports for the intent created for this position, so the
     * colour and images follow that row's target theme.
     */
    private ItemViewModel onCreateModel(Context context,
                                        int position) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, ResourceUtils.getThemeId(context, IntentLauncher.createIntent(context,
                classesResId,
                position)));
        int colorPrimary =
                ResourceUtils.getColorAttr(wrapper, R.attr.colorPrimary);

        // Each image slot follows one rule: an explicit URL attribute wins and gets EmptySignature
        // plus the drawable attribute's id. Otherwise the drawable attribute becomes a resource
        // URI signed with the app version, and the drawable id stays 0.
        String wideUrl = resolveStringRes(wrapper, wideImageUrlAttr);
        Key wideSignature = null;
        int wideDrawableRes = 0;
        if (wideUrl != null) {
            wideSignature = EmptySignature.obtain();
            wideDrawableRes =
                    ResourceUtils.getResourceIdAttr(wrapper, wideImageDrawableAttr);
        } else {
            wideUrl = resolveAttrString(wrapper, wideImageDrawableAttr);
            wideSignature = getSignature(wrapper, wideUrl);
        }

        String squareUrl = resolveStringRes(wrapper, squareImageUrlAttr);
        Key squareSignature = null;
        int squareDrawableRes = 0;
        if (squareUrl != null) {
            squareSignature = EmptySignature.obtain();
            squareDrawableRes =
                    ResourceUtils.getResourceIdAttr(wrapper, squareImageDrawableAttr);
        } else {
            squareUrl = resolveAttrString(wrapper, squareImageDrawableAttr);
            squareSignature = getSignature(wrapper, squareUrl);
        }

        String fallbackUrl = resolveStringRes(wrapper, fallbackUrlAttr);
        Key fallbackSignature = null;
        int fallbackDrawableRes = 0;
        if (fallbackUrl != null) {
            fallbackSignature = EmptySignature.obtain();
            fallbackDrawableRes =
                    ResourceUtils.getResourceIdAttr(wrapper, fallbackDrawableAttr);
        } else {
            fallbackUrl = resolveAttrString(wrapper, fallbackDrawableAttr);
            fallbackSignature = getSignature(wrapper, fallbackUrl);
        }

        // Icon is 0 when the array is absent or holds no resource at this position.
        int iconRes = iconsArray != null ? iconsArray.getResourceId(position, 0) : 0;

        return new ItemViewModel.Builder()
                .setTitle(titles[position])
                .setSubtitle(subtitles[position])
                .setDescription(descriptions[position])

                .setWideImageWithDrawable(wideUrl, wideSignature, wideDrawableRes)
                .setFallbackImageWithDrawable(fallbackUrl, fallbackSignature, fallbackDrawableRes)
                .setSquareImageWithDrawable(squareUrl, squareSignature, squareDrawableRes)

                .setIcon(iconRes)
                .setLayout(itemLayout)
                .setColor(colorPrimary)
                .setCacheEnabled(cacheEnabled)
                .setClickHandler(owner)
                .setContext(context)
                .build();
    }
}

/*
 * Holds the row's four views, found by id, and the variables that setVariable stores by BR id;
 * executeBindings then pushes those variables into the views. Text gravity is applied to the three
 * text views even without a model, but the texts, the image and the click listener are set only
 * once a model is present. Each bound text view is hidden when its text is null or empty. The
 * image comes either from a URL that Glide loads into a target the model may collect, or from the
 * model's icon resource.
 */
package net.mivorio.dev459376.app637018.databinding;

import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.mivorio.dev459376.app637018.BR;
import net.mivorio.dev459376.app637018.ImageTarget;
import net.mivorio.dev459376.app637018.ItemViewModel;
import net.mivorio.dev459376.app637018.R;

/**
 * Binding of layout list_title_01: a row with an image, a title, a subtitle and a description.
 */
public class ListTitle01Binding extends ViewDataBinding {

    public final ImageView itemImage;
    public final TextView itemTitle;
    public final TextView itemSubtitle;
    public final TextView itemDescription;

    private ViewDataBinding footer;
    private ItemViewModel model;
    private int position;
    private int textGravity;
    private ObservableInt selectedPosition;
    private String tag;

    private ListTitle01Binding(View root) {
        super(root);
        itemImage = (ImageView) root.findViewById(R.id.itemImage);
        itemTitle = (TextView) root.findViewById(R.id.itemTitle);
        itemSubtitle = (TextView) root.findViewById(R.id.itemSubtitle);
        itemDescription = (TextView) root.findViewById(R.id.itemDescription);
    }

    public static ListTitle01Binding bind(View view) {
        return new ListTitle01Binding(view);
    }

    /**
     * Returns true for the six variables this layout knows and false for any other id, casting
     * each value to its expected type. A value of the wrong type throws ClassCastException, and a
     * null position or gravity throws NullPointerException on unboxing.
     */
    @Override
    public boolean setVariable(int variableId, Object value) {
        switch (variableId) {
            case BR.footer:
                footer = (ViewDataBinding) value;
                return true;
            case BR.model:
                model = (ItemViewModel) value;
                return true;
            case BR.position:
                position = (Integer) value;
                return true;
            case BR.textGravity:
                textGravity = (Integer) value;
                return true;
            case BR.selectedPosition:
                selectedPosition = (ObservableInt) value;
                return true;
            case BR.tag:
                tag = (String) value;
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        // Done before the null check, so the gravity takes effect even while no model is set.
        itemTitle.setGravity(textGravity);
        itemSubtitle.setGravity(textGravity);
        itemDescription.setGravity(textGravity);
        final ItemViewModel model = this.model;
        if (model == null) {
            return;
        }
        bindText(itemTitle, model.title);
        bindText(itemSubtitle, model.subtitle);
        bindText(itemDescription, model.description);

        if (model.squareImageUrl != null) {
            ImageTarget target = new ImageTarget(itemImage);
            // The target is added to the model's list only when the list exists; without a list
            // the load still runs.
            if (model.imageTargets != null) {
                model.imageTargets.add(target);
            }
            Glide.with(itemImage.getContext())
                    .load(model.squareImageUrl)
                    .signature(model.squareImageSignature)
                    .placeholder(model.squareImageDrawable)
                    .into(target);
        } else {
            itemImage.setImageResource(model.icon);
        }

        // The model and position are held in locals, so the listener uses the values from this
        // binding pass even if setVariable changes them later. The click handler itself is checked
        // at click time.
        final int position = this.position;
        getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.clickHandler != null) {
                    model.clickHandler.onItemClick(position);
                }
            }
        });
    }

    private static void bindText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}

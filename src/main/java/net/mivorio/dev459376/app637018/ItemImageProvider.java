package net.mivorio.dev459376.app637018;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * A context whose list rows keep their image in a view of its own choosing.
 */
interface ItemImageProvider {

    View getItemImageViewFromBinding(ViewDataBinding binding);
}

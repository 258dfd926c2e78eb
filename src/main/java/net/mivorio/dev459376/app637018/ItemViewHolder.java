package net.mivorio.dev459376.app637018;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a TitleListAdapter: its binding and the image loads running for it.
 */
final class ItemViewHolder extends RecyclerView.ViewHolder {

    final ViewDataBinding binding;
    final List<ImageTarget> imageTargets = new ArrayList<>();

    ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}

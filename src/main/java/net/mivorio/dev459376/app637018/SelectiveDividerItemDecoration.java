package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;

	private int orientation;

	private boolean hasHeader;

	private int dividerSpacing;

	private int edgeSpacing;

	/**
	 * Default divider will be used
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs,
			int orientation) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();
		if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		
		// The first item is a header, so the leading edge spacing goes to the second one.
		this.hasHeader = true; 

		Resources resources = context.getResources();
		int defaultPadding =
				resources.getDimensionPixelOffset(R.dimen.material_padding);
		dividerSpacing = defaultPadding;
		edgeSpacing = defaultPadding;
	}


	/**
	 * @return true if divider should be shown
	 */
	private boolean shouldDivide(View view, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder =
				parent.getChildViewHolder(view);
		if (viewHolder instanceof DividerItem) {
			return ((DividerItem) viewHolder).isDividerEnabled();
		}
		else {
			return showAllDividers;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view,
			RecyclerView parent,
			RecyclerView.State state) {
		int itemPosition = parent.getChildLayoutPosition(view);
		final RecyclerView.Adapter adapter = parent.getAdapter();
		final int adapterCount = adapter.getItemCount();
		int mostTop = 0;
		int mostBottom = 0;
		if (itemPosition == (hasHeader ? 1 : 0)) {
			mostTop = edgeSpacing;
		} else if (itemPosition == adapterCount - 1) {
			mostBottom = edgeSpacing;
		}
		//if it's first in list or if it's not allow to divide - set only edge spacing, else divider
		if (itemPosition <= 0 || !shouldDivide(view, parent)) {
			if (orientation == LinearLayout.VERTICAL) {
				outRect.set(0, mostTop, 0, mostBottom);
			} else {
				outRect.set(mostTop, 0, mostBottom, 0);
			}
		} else {
			int position = addDividerSpacing(mostTop);
			if (orientation == LinearLayout.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, position + divider.getIntrinsicHeight(), 0, mostBottom);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(position + divider.getIntrinsicWidth(), 0, mostBottom, 0);
			}
		}
	}


	/**
	 * Adds dividerSpacing to position
	 */
	private int addDividerSpacing(int position) {
		return position + dividerSpacing;
	}

	private boolean showAllDividers;

	@Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayout.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dHeight = divider.getIntrinsicHeight();

			// The first item never needs a divider
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
					final RecyclerView.LayoutParams params =
							(RecyclerView.LayoutParams) child.getLayoutParams();
					final int top =
							child.getTop() - params.topMargin - dHeight + (int) (child.getTranslationY() + 0.5f);
					final int bottom = top + dHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dWidth = divider.getIntrinsicWidth();

			// The first item never needs a divider
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
					final RecyclerView.LayoutParams params =
							(RecyclerView.LayoutParams) child.getLayoutParams();
					final int left =
							child.getLeft() - params.leftMargin - dWidth + (int) (child.getTranslationX() + 0.5f);
					final int right = left + dWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * This interface should be implemented by sub-class {@code ViewHolder}s to
	 * inform the item decoration whether or not a divider needs to be added
	 * before the item at this position.
	 */
	public interface DividerItem {
		public boolean isDividerEnabled();
	}
}

/*
 * An ImageView that tints its image with a color filter built from a ColorStateList and a
 * PorterDuff mode, which defaults to SRC_IN. The tint comes from the tint XML attribute at
 * construction, or from setTint later. Whenever the drawable state changes, a stateful tint is
 * applied again with the color for the new state.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTint(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// A color of 0 is used when the list has no entry matching the current state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadTint(Context context, AttributeSet attrs, int defStyleAttr) {
		// If resolving the tint throws Resources.NotFoundException, the exception is swallowed and
		// the view is left without a tint.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
						R.styleable.TintableImageView, defStyleAttr, 0);
				// A resource reference is resolved through AppCompatResources. Otherwise the
				// attribute is read as a color value directly.
				int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (tintResId != 0) {
					// If the resource id is non-zero then resolve the ColorStateList from that
					tintList = AppCompatResources.getColorStateList(context, tintResId);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}
	}
	
	/**
	 * Set TINT for this view
	 * @param colors the tint to be applied to the view
	 * @param mode tint mode
	 */
	public final void setTint(ColorStateList colors, PorterDuff.Mode mode) {
		// update parameters
		tintList = colors;
		tintMode = mode;
		// apply immediately
		if (colors != null) {
			// The filter is applied at once and the view is invalidated. A null list instead
			// clears the filter, while the given mode is still stored.
			super.setColorFilter(colors.getColorForState(getDrawableState(), 0), tintMode);
			this.invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Apply the tint to the drawable
		if (tintList != null && tintList.isStateful()) {
			// Only stateful lists are reapplied, because a non-stateful list gives the same color
			// for every state.
			applyTint();
		}
	}
}

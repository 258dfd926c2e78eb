/*
 * A LinearLayout panel that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. An animation listener sets the panel to GONE when an animation it is
 * attached to finishes. A nested SavedState carries the panel's visibility through a Parcel after
 * the superclass state.
 */
package net.mivorio.dev459376.app637018;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Setup access to AttributeSet
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);				
		// If the attribute is absent, this falls back to 300, which matches the field's initial
		// value.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// The TypedArray must be recycled only after every attribute has been read from it.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
    
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			// Hide the panel once its animation has finished.
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};
	
	/**
	 * Fields have to be read back in the same order they were written: superclass state first,
	 * then the visibility int.
	 */
	static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState instances, and arrays of
         * them, from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

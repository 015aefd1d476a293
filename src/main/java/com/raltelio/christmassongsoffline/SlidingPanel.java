package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel whose content is shown and hidden with an animation
 */
public class SlidingPanel extends LinearLayout {
    // Read from the SlidingPanel attributes, 300 by default
    private int duration = 300;

    /**
     * Hides the panel once the fade ends, because a view animation by itself leaves the visibility
     * unchanged.
     */
    private boolean sliding = false;

    /**
     * Animation loaded from R.anim.fade
     */
    private Animation slideAnimation = null;

    /**
     * Sets the visibility to GONE once the animation ends
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
            // Not used
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
            // Not used
        }
    };

    public SlidingPanel(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        final TypedArray attributes = context.obtainStyledAttributes(attributeSet,
            R.styleable.SlidingPanel, 0, 0);
        // The value stays 300 when the attribute is absent.
        duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycled straight after the single read; the array must not be used after this.
        attributes.recycle();

        // Loaded once per panel and reused for every slide.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Saved state carrying a single int value
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Needed to rebuild the state from a parcel when the view hierarchy is restored.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        private SavedState(final Parcel parcel) {
            super(parcel);
            // Must read in the same order writeToParcel writes: the parent state first, then the
            // visibility int.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }
    }
}

package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that supports image tinting like ImageButtons and custom color
 * overrides of elements
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        readTintAttributes(context, attributeSet, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        readTintAttributes(context, attributeSet, defStyle);
    }

    /**
     * Applies the tint color for the current drawable state to the image
     */
    private void applyTint() {
        if (this.tintList != null) {
            // A colour of 0 is used when the list has no entry for the current state.
            this.setColorFilter(this.tintList.getColorForState(
                    this.getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Reads tint attributes from XML
     *
     * @param context      Context
     * @param attributeSet Attributes
     * @param defStyle     Style
     */
    private void readTintAttributes(final Context context, final AttributeSet attributeSet,
                                    final int defStyle) {
        // A missing tint resource is swallowed, and tintList then stays null, so the view is left
        // untinted.
        try {
            if (context != null) {
                TintTypedArray attrArray = TintTypedArray.obtainStyledAttributes(context,
                        attributeSet, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources so colour selector
                // resources work. Otherwise a plain colour is read from the same attribute.
                int tintId = attrArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);

                if (tintId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = attrArray.getColorStateList(R.styleable.TintableImageView_tintColor);
                }

                attrArray.recycle();

                // Does nothing when no tint attribute was given.
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Sets the color of the view
     *
     * @param list ColorStateList to apply
     * @param mode Mode to apply
     */
    public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
        this.tintList = list;
        this.tintMode = mode;

        if (list != null) {
            // The mode is stored even when the list is null, so a later non-null list uses it.
            super.setColorFilter(this.tintList.getColorForState(
                    this.getDrawableState(), 0), tintMode);

            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final ColorStateList tintList = this.tintList;

        // Non-stateful lists give the same colour in every state, so reapplying them would change
        // nothing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}

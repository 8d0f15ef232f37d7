/*
 * An ImageView that reads a tint color list from its XML attributes and applies it as a color
 * filter, using the color that matches the view's current drawable state. Each constructor loads
 * the attribute and applies the tint once. drawableStateChanged reapplies the tint when the list
 * varies by state, so looks such as pressed or disabled follow the view.
 */
package com.taldenix.ikonsongs2018;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *   An extended ImageView implementing a tintList and tintMode.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no state in the list matches, color 0 (fully transparent) is used, which under
            // SRC_IN hides the drawable.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A missing resource stops loading without an error, and no tint is applied.
        try {
            if (context == null) {
                return;
            }

            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            // A referenced resource is resolved through AppCompatResources, so color-state-list
            // XML also loads on older platforms; otherwise an inline color value is read.
            int resourceId = attributes.getResourceId(0, 0);
            if (resourceId != 0) {
                tintList = AppCompatResources.getColorStateList(context, resourceId);
            } else {
                tintList = attributes.getColorStateList(0);
            }
            attributes.recycle();

            applyTint();
        } catch (Resources.NotFoundException nfe) {
            // Ignore...
        }
    }

    /**
     * @see android.view.View#drawableStateChanged()
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list was already applied at construction, so only stateful lists need to be
        // applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}

/*
 * Draws a white pennant shape whose bottom edge is notched upward in the middle, with a soft
 * shadow around it. The outline is rebuilt whenever the view's size changes, and onDraw fills it
 * fully opaque when the view is selected and slightly translucent otherwise. Any drawable-state
 * change, such as selection, triggers a redraw so the opacity follows.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ShadowedFlagView extends View {

    private Path aPath;
    private Paint aPaint;

    public ShadowedFlagView(final Context context) {

        this(context, null);
    }

    public ShadowedFlagView(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ShadowedFlagView(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public ShadowedFlagView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initialize(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {

        aPath = new Path();

        aPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        aPaint.setStyle(Paint.Style.FILL);
        aPaint.setColor(0xFFFFFFFF);
        // The shadow has no offset, so it spreads evenly; the 5dp padding used for the outline
        // leaves room for it at the sides and bottom.
        aPaint.setShadowLayer(5, 0, 0, 0x33000000);

        // A software layer is used so the paint's shadow layer is rendered for the drawn path.
        setLayerType(LAYER_TYPE_SOFTWARE, aPaint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        final float scale = getResources().getDisplayMetrics().density;
        final float padding = 5 * scale;
        final float tipSize = 10.2f * scale;

        // Example with w=100, h=120 and density 1: the corners are (5,0), (5,115), (50,104.8),
        // (95,115) and (95,0). The top edge has no padding, so the shape runs flush with the
        // view's top.
        aPath.reset();
        aPath.moveTo(padding, 0);
        aPath.lineTo(padding, h - padding);
        aPath.lineTo(w / 2, h - padding - tipSize);
        aPath.lineTo(w - padding, h - padding);
        aPath.lineTo(w - padding, 0);
        aPath.close();
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        if (aPath != null && aPaint != null) {
            // 229 of 255 leaves the unselected flag about 90% opaque.
            if (this.isSelected())
                aPaint.setAlpha(255);
            else
                aPaint.setAlpha(229);

            canvas.drawPath(aPath, aPaint);
        }
    }

    @Override
    protected void drawableStateChanged() {

        super.drawableStateChanged();
        // A redraw is needed because onDraw picks the alpha from the selected state.
        invalidate();
    }
}

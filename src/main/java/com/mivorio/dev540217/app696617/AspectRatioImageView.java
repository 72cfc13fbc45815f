/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads four styled attributes: fit flags,
 * an ancestor id and two ratios. onMeasure first shrinks the available content area to the
 * ancestor limit. Then, depending on which fit flags are set, it derives the missing dimension
 * from the drawable's width-to-height ratio and hands ImageView an EXACTLY spec.
 */
package com.mivorio.dev540217.app696617;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: bit 1 sets fitWidth and bit 2 sets fitHeight, so 3 enables
        // both and the default 0 enables neither.
        this.fitWidth = (a.getInt(0, 0) & 1) == 1;
        this.fitHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor limit, and onMeasure tests for it before walking the parent chain.
        this.parentId = a.getResourceId(1, -1);
        // Both ratios default to 1.0; when both are 1.0 onMeasure skips the ancestor limit
        // altogether.
        this.widthRatio = (double) a.getFloat(2, 1.0f);
        this.heightRatio = (double) a.getFloat(3, 1.0f);
        // Recycled only after all four reads; the TypedArray must not be touched afterwards.
        a.recycle();
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        // Sizes come from the specs whatever their mode, minus padding, so the math below works in
        // content pixels.
        double measuredWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingW);
        double measuredHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingH);
        if (!(this.parentId == -1 || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Limit the available size to a fraction of the referenced ancestor's size
            View v = getParent() instanceof View ? (View) getParent() : null;
            // Climbs parents until one carries parentId; if none matches, the loop ends at a
            // non-View parent and no limit is applied.
            while (v != null) {
                if (v.getId() == this.parentId) {
                    double parentW = 0.0d;
                    double parentH = 0.0d;
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is an explicit pixel size and wins; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so they fall back to the ancestor's
                        // measured width from its latest measure pass.
                        if (params.width > 0) {
                            parentW = (((double) params.width) * this.widthRatio) - ((double) paddingW);
                        } else {
                            parentW = (((double) v.getMeasuredWidth()) * this.widthRatio) - ((double) paddingW);
                        }
                        if (params.height > 0) {
                            parentH = (((double) params.height) * this.heightRatio) - ((double) paddingH);
                        } else {
                            parentH = (((double) v.getMeasuredHeight()) * this.heightRatio) - ((double) paddingH);
                        }
                        // The limit can only lower a size, and a non-positive limit is ignored:
                        // ratio 0.5 of a 100px ancestor with 60px padding gives -10, which leaves
                        // the size as it was.
                        if (parentH > 0.0d && measuredHeight > parentH) {
                            measuredHeight = parentH;
                        }
                        if (parentW > 0.0d && measuredWidth > parentW) {
                            measuredWidth = parentW;
                        }
                    }
                    break;
                } else {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            double measuredDrawW;
            double measuredDrawH;
            if (this.fitWidth && this.fitHeight) {
                measuredDrawW = (double) d.getIntrinsicWidth();
                measuredDrawH = (double) d.getIntrinsicHeight();
                // A drawable reporting a zero or negative intrinsic size gives no usable ratio, so
                // measuring falls back to ImageView's default.
                if (measuredDrawW <= 0.0d || measuredDrawH <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                } else {
                    // Scales uniformly by the tighter fit: a 200x100 drawable in a 300x300 area
                    // gives min(1.5, 3.0) = 1.5, so 300x150 content.
                    double scale = Math.min(Math.abs(measuredWidth / measuredDrawW), Math.abs(measuredHeight / measuredDrawH));
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back; both specs become EXACTLY so ImageView keeps these sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingW + ((int) ((measuredDrawW * scale) + 0.5d)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddingH + ((int) ((scale * measuredDrawH) + 0.5d)), MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.fitWidth) {
                measuredDrawW = (double) d.getIntrinsicWidth();
                if (measuredDrawW > 0.0d) {
                    // The width spec passes through unchanged; height is width times intrinsic
                    // height over intrinsic width, so 300px wide with a 200x100 drawable gives
                    // 150px plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((measuredWidth * ((double) d.getIntrinsicHeight())) / measuredDrawW) + 0.5d)) + paddingH, MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.fitHeight) {
                measuredDrawH = (double) d.getIntrinsicHeight();
                if (measuredDrawH > 0.0d) {
                    // Mirror of the fitWidth branch: 150px tall with a 200x100 drawable yields
                    // 300px width plus padding, while the height spec passes through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingW + ((int) (((((double) d.getIntrinsicWidth()) * measuredHeight) / measuredDrawH) + 0.5d)), MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                // With neither flag set the view measures like a plain ImageView, and the ancestor
                // limit computed above goes unused.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

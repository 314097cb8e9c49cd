/*
 * Measures an ImageView to its drawable's aspect ratio, growing to fill the available width,
 * height or both as chosen by bit flags from XML. onMeasure removes padding from the spec sizes
 * and may cap them at a fraction of the nearest ancestor with a given id. It then builds exact
 * specs from the drawable's intrinsic size and passes them to ImageView's own measure. Without a
 * drawable, a flag or a positive intrinsic size, the original specs pass through.
 */
package com.mivorio.dev763603.app856348;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 Extends ImageView so that expands to fill available width and height (or just one of those)
 while maintaining its aspect ratio.  Option to resize based on the size a designated ancestor.
 */

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by index, so the indices here must match the order of
		// R.styleable.AspectRatioImageView.
		final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags share one integer attribute: bit 0x1 turns on width matching and bit 0x2
		// turns on height matching, so a value of 3 sets both.
		this.matchWidth =     (attrArray.getInt(0,  0) & 0x1) == 1;
		this.matchHeight =    (attrArray.getInt(0,  0) & 0x2) == 2;
		this.ratioViewId =    attrArray.getResourceId (2,   -1);
		this.widthRatio =     attrArray.getFloat(3,  1.0f);
		this.heightRatio =    attrArray.getFloat(1, 1.0f);
		attrArray.recycle();
	}

	@Override
	protected void onMeasure(final int originalWidthMeasureSpec, final int originalHeightMeasureSpec) {
		final int paddingSpaceX = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingSpaceY = this.getPaddingTop() + this.getPaddingBottom();

		double widthSize = MeasureSpec.getSize(originalWidthMeasureSpec) - paddingSpaceX;
		double heightSize = MeasureSpec.getSize(originalHeightMeasureSpec) - paddingSpaceY;

		// The ancestor search is skipped when no id was given (-1) or when both ratios are still
		// 1.0.
		if ((this.ratioViewId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			ViewParent parentView = this.getParent();
			while (parentView != null) {
				if (((View) parentView).getId() == this.ratioViewId) {
					final ViewGroup.LayoutParams ratioViewParams = ((View) parentView).getLayoutParams();
					if (ratioViewParams != null) {
						// The ratio scales the ancestor size before padding is subtracted, so
						// ratio 0.5, ancestor width 800 and padding 20 give 380. A positive layout
						// width is used as is; otherwise the ancestor's current measured width is
						// used.
						final double ratioWidth =
							this.widthRatio *
							((ratioViewParams.width > 0)
							 ? ratioViewParams.width
							 : ((View) parentView).getMeasuredWidth())
							-
							paddingSpaceX;
						final double ratioHeight =
							this.heightRatio *
							((ratioViewParams.height > 0)
							 ? ratioViewParams.height
							 : ((View) parentView).getMeasuredHeight())
							-
							paddingSpaceY;

						// The cap only ever shrinks the size, and a non-positive ratio size leaves
						// it alone.
						if ((ratioWidth > 0) && (widthSize > ratioWidth)) {
							widthSize = ratioWidth;
						}
						if ((ratioHeight > 0) && (heightSize > ratioHeight)) {
							heightSize = ratioHeight;
						}
					}
					// Only the nearest ancestor with that id counts, even when its layout params
					// are null.
					break;
				}
				parentView = ((View) parentView).getParent();
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.matchWidth && this.matchHeight) {
				final double desiredWidth = drawable.getIntrinsicWidth();
				final double desiredHeight = drawable.getIntrinsicHeight();

				if ((desiredWidth > 0) && (desiredHeight > 0)) {
					// The smaller scale fits both bounds: 300 by 400 available with a 100 by 50
					// drawable gives scales 3 and 8, so the result is 300 by 150 plus padding. abs
					// keeps the scale non-negative when padding exceeds a spec size.
					final double lowestScale = Math.min(
							Math.abs(widthSize / desiredWidth),
							Math.abs(heightSize / desiredHeight));

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(((int)(0.5 + (desiredWidth * lowestScale))) + paddingSpaceX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(((int)(0.5 + (desiredHeight * lowestScale))) + paddingSpaceY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			} else if (this.matchWidth) {
				final double desiredWidth = drawable.getIntrinsicWidth();
				if (desiredWidth > 0) {
					// Height is the width times the drawable's height over its width, rounded half
					// up by the 0.5. So 300 wide with a 100 by 50 drawable gives 150 plus vertical
					// padding, and the width spec itself is kept.
					super.onMeasure(
							originalWidthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 +
										((widthSize * drawable.getIntrinsicHeight()) / desiredWidth)) + paddingSpaceY,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			} else if (this.matchHeight) {
				final double desiredHeight = drawable.getIntrinsicHeight();
				if (desiredHeight > 0) {
					// This mirrors the width case: width comes from the available height, and the
					// height spec is kept.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 +
										((heightSize * drawable.getIntrinsicWidth()) / desiredHeight)) + paddingSpaceX,
									MeasureSpec.EXACTLY),
									originalHeightMeasureSpec);
				} else {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			} else {
				super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
			}
		} else {
			super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
		}
	}
}

/*
 * An ImageView that sizes itself while measuring so that its drawable keeps its own aspect ratio
 * inside the space it is given. The constructor reads, from XML attributes, which axes to adjust,
 * an optional ancestor id and two ratios. onMeasure turns the measure specs into content-box
 * limits and may shrink them to a ratio of that ancestor's size. It then passes EXACTLY specs for
 * the adjusted axis or axes to ImageView.onMeasure. With no drawable, no usable intrinsic size, no
 * limit or no adjust flag, the incoming specs go to ImageView unchanged.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView
{

	/**
	 * Bit 1 of the adjust attribute; when it is set alone, the width spec is kept and the height
	 * is derived from the available width.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;

	private final int referenceViewId;

	private final double widthRatio;
	private final double heightRatio;
	
		public AspectRatioImageView(Context context, AttributeSet attrs) 
		{
			this(context, attrs, 0);
		}

		public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
		{
			super(context, attrs, defStyle);
			
			final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

			// An adjust value of 3 sets both flags, 1 sets only width, 2 only height, and the
			// default 0 sets neither, which leaves measuring to ImageView.
			adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
			adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
			
			// NO_ID, the default, turns off the ancestor limit in onMeasure.
			referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
			// Both ratios default to 1.0; when both stay 1.0, the ancestor lookup is skipped even
			// if a reference view is set.
			widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
			heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
			typedArray.recycle();
			
		}


		@Override
		protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) 
		{
			final int widthMode = View.MeasureSpec.getMode(pWidthMeasureSpec);
			final int heightMode = View.MeasureSpec.getMode(pHeightMeasureSpec);

			final int originalWidth = View.MeasureSpec.getSize(pWidthMeasureSpec);
			final int originalHeight = View.MeasureSpec.getSize(pHeightMeasureSpec);

			final int horizontalPadding = getPaddingLeft() + getPaddingRight();
			final int verticalPadding = getPaddingTop() + getPaddingBottom();

			// Content-box limits. Padding is subtracted here and added back when the new specs are
			// built. An UNSPECIFIED spec (a scroll container's) sets no limit on its axis.
			double maxWidth = widthMode == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : originalWidth - horizontalPadding;
			double maxHeight = heightMode == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : originalHeight - verticalPadding;
			
			// Limit the available size by a ratio of an ancestor's size
			if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
			{
				ViewParent parent = this.getParent();
				View view = parent instanceof View ? (View) parent : null;
				boolean done = false;
				
				// Walks up the parent chain until an ancestor with the id is found or a parent
				// that is not a View ends the walk; only the first match is used.
				while (view != null && !done)
				{
					if (view.getId() == referenceViewId)
					{
						ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
						
						if (layoutParams != null)
						{
							// A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
							// negative, so the last measured size is used instead. Example: width
							// 600, widthRatio 0.5 and padding 20 give 600 * 0.5 - 20 = 280.
							double newMaxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth() ) * widthRatio - horizontalPadding;
							double newMaxHeight = (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) * heightRatio - verticalPadding;

							// The ancestor can only lower a limit. A result of zero or less, such
							// as from an ancestor not yet measured, is ignored.
							if (newMaxWidth > 0 && maxWidth > newMaxWidth)
								maxWidth = newMaxWidth;
							
							if (newMaxHeight > 0 && maxHeight > newMaxHeight)
								maxHeight = newMaxHeight;
						}
						
						done = true;
					}
					else
					{
						parent = view.getParent();
						view = parent instanceof View ? (View) parent : null;
					}
					
				}
			}
			
			final Drawable drawable = getDrawable();
			if (drawable == null) 
			{
				super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
				return;
			}

			final double drawableWidth = drawable.getIntrinsicWidth();
			final double drawableHeight = drawable.getIntrinsicHeight();
			
			if (adjustWidth && adjustHeight)
			{
				// Drawables without an intrinsic size report -1, and with no limit on either axis
				// there is nothing to fit, so the normal ImageView measuring is used.
				if (drawableWidth <= 0 || drawableHeight <= 0 || Double.isInfinite(Math.min(maxWidth, maxHeight)))
				{
					super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
					return;
				}

				// Scales by the tighter axis so the image fits both limits. Example: limits
				// 400x300 and a 200x100 drawable give min(2, 3) = 2, so the content is 400x200.
				final double multiplyer = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight	/ drawableHeight));

				int newHeightMeasureSpec;
				int newWidthMeasureSpec;
				
					// Adding 0.5 before the int cast rounds to the nearest pixel; the padding
					// taken off the limits is added back here.
					newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (drawableWidth * multiplyer + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY);
					newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (drawableHeight * multiplyer + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY);
				super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
			}
			else if (adjustWidth)
			{
				// Width-only mode needs just the width limit. Example: maxWidth 300 and a 200x100
				// drawable give a height of 150 plus vertical padding.
				if (drawableWidth <= 0 || Double.isInfinite(maxWidth))
				{
					super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
					return;
				}

				int newHeightMeasureSpec;
				int newWidthMeasureSpec;
				
					newWidthMeasureSpec = pWidthMeasureSpec;
					newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (maxWidth * drawableHeight / drawableWidth + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY);
				super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
			}
			else if (adjustHeight)
			{
				
				// Height-only mode mirrors the width case. Example: maxHeight 100 and a 200x100
				// drawable give a width of 200 plus horizontal padding.
				if (drawableHeight <= 0 || Double.isInfinite(maxHeight))
				{
					super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
					return;
				}

				int newHeightMeasureSpec;
				int newWidthMeasureSpec;
				
					newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (maxHeight * drawableWidth / drawableHeight + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY);
					newHeightMeasureSpec = pHeightMeasureSpec;
				super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
			}
			else
				super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		}
}

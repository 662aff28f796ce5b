/*
 * Each test builds an AspectRatioImageView from an attribute set inside a LinearLayout, measures
 * the layout at a given width and height mode, and checks the view's measured size. The layout is
 * also the view's reference view, so the ratio limits are shares of the layout's size.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * adjust is the flag string, and ratio is used for both the width and the height share; width
	 * is the view's layout width, where -2 means WRAP_CONTENT.
	 */
	private View measure(String adjust, String ratio, int width, int frameWidth, int frameHeight, int heightMode)
	{
		LinearLayout frame = new LinearLayout(activity);
		// This id lets the "@id/recycler" reference in the attributes resolve to this frame.
		frame.setId(R.id.recycler);
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/ic_share_black_24dp")
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.referenceView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, ratio)
				.addAttribute(R.attr.heightRatio, ratio)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A height of -2 is WRAP_CONTENT, so the view works out its own height.
		frame.addView(view, new LinearLayout.LayoutParams(width, -2));
		activity.setContentView(frame, new LinearLayout.LayoutParams(frameWidth, frameHeight));
		// The width is always exact; only the height mode changes between tests.
		frame.measure(View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(frameHeight, heightMode));
		return view;
	}

	// The README example: both axes follow the 48x48 drawable, capped at half the 400x300 frame.
	@Test
	public void sizesToDrawableWithinReferenceViewShare()
	{
		View view = measure("width|height", "0.5", -2, 400, 300, View.MeasureSpec.EXACTLY);
		// The width share is 0.5 × 400 = 200 and the height share 0.5 × 300 = 150. The smaller,
		// 150, sets both sides because the drawable is square.
		assertEquals(150, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	// With the width flag alone the given width stays and the height follows the drawable's ratio.
	@Test
	public void widthFlagDerivesHeightFromWidth()
	{
		View view = measure("width", "1.0", 240, 400, 300, View.MeasureSpec.EXACTLY);
		// The fixed width of 240 stays, and the square drawable makes the height 240 as well,
		// within the 300 the frame allows.
		assertEquals(240, view.getMeasuredWidth());
		assertEquals(240, view.getMeasuredHeight());
	}

	// In a vertical scroll container (an UNSPECIFIED height of 0) the width alone limits the size.
	@Test
	public void unspecifiedHeightSetsNoLimit()
	{
		View view = measure("width|height", "1.0", -2, 400, 0, View.MeasureSpec.UNSPECIFIED);
		// With no height limit, the width share 1.0 × 400 = 400 sets both sides.
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(400, view.getMeasuredHeight());
	}
}

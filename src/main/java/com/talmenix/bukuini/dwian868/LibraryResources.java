package com.talmenix.bukuini.dwian868;

/**
 * Resource ids that the library views read, taken from the app's generated R.
 */
final class LibraryResources
{
	static final class Styleable
	{
		/** Indices: 0 adjust flags, 1 height ratio, 2 reference view, 3 width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

package com.mivorio.dev665279.app896739;

public class GlideConfiguration implements com.bumptech.glide.d.a {

	/**
	 * Only the decode format is set here; every other builder setting is left untouched.
	 */
	@Override
	public final void a(com.bumptech.glide.f_2 builder) {
		// Prefer ARGB_8888 for decoded bitmaps.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

/*
 * A Glide module that asks for decoded bitmaps in ARGB_8888 and adds no components of its own.
 */
package com.mivorio.dev665279.app896739;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Prefer ARGB_8888 for decoded bitmaps.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its built-in loaders and decoders unchanged.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}

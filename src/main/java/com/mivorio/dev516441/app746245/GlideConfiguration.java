/*
 * Configures Glide through its module hook: decoding prefers ARGB_8888 bitmaps, and no custom
 * components are registered.
 */
package com.mivorio.dev516441.app746245;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Four bytes per pixel, keeping alpha and full colour depth.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}

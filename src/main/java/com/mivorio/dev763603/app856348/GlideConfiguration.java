package com.mivorio.dev763603.app856348;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // This asks for 32-bit ARGB bitmaps instead of the lower-memory default decode format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

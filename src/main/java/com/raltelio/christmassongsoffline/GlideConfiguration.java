package com.raltelio.christmassongsoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Prefers ARGB_8888, four bytes per pixel: a 100x100 bitmap takes 40,000 bytes.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}

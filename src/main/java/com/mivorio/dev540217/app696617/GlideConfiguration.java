/*
 * Implements the Glide module interface as given, setting builder field g to PREFER_ARGB_8888
 * decoding.
 */
package com.mivorio.dev540217.app696617;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    public GlideConfiguration() {
    }

    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

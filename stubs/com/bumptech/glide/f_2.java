// Stand-in for Glide's builder under its obfuscated name (com.bumptech.glide.f_2): g is the
// decode format the loader will use.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}

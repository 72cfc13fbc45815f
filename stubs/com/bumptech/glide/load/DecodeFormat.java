// Stand-in for Glide's DecodeFormat: the decode format a Glide module may ask for.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}

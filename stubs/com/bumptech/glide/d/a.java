// Stand-in for Glide's module interface under its obfuscated name (com.bumptech.glide.d.a):
// a module sets options on the builder before the image loader is made.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}

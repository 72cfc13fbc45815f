package com.mivorio.dev540217.app696617;

/** The largest bitmap the GPU takes, as the first hardware-drawn layout reports it. */
public class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}

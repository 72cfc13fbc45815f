package com.mivorio.dev540217.app696617;

/** Attribute sets read with obtainStyledAttributes. */
public class AppResources {
    public static class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

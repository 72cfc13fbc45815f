package com.mivorio.dev540217.app696617;

/** App-wide services, made once when their holder is first read. */
public class AppServices {
    public static class Holder {
        public static final AppServices INSTANCE = new AppServices();
    }
}

package com.mivorio.dev540217.app696617;

/** App-wide registry, made once when its holder is first read. */
public class AppRegistry {
    public static class Holder {
        public static final AppRegistry INSTANCE = new AppRegistry();
    }
}

package com.mivorio.dev540217.app696617;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}

package com.TordaVik;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}

package com.brineria.wallpaper.squirrelfamily.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

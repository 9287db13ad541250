package com.Zalrorio.NinjaLiveWallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

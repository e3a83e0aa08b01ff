package com.norvaro.pica;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.brilaria.nav.ges;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package org.brivozo.caltr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

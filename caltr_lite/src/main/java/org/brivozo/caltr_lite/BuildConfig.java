package org.brivozo.caltr_lite;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

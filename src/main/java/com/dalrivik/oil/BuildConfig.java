package com.dalrivik.oil;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}

package com.quavalin.babyphone;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

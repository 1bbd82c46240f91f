package com.lanrinor.motocrossmasters;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

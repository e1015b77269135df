package com.dralatix.verizon.presidentsclub2014;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

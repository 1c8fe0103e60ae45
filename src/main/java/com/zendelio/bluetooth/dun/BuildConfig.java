package com.zendelio.bluetooth.dun;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}

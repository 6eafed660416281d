package jp.valdelix.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

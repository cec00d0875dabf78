package it.alnerel.nick.morse;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}

package de.altavo.headersave.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package de.elratix.longtweet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

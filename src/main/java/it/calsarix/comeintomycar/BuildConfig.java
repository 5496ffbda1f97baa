package it.calsarix.comeintomycar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

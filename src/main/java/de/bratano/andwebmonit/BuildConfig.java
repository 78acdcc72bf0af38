package de.bratano.andwebmonit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

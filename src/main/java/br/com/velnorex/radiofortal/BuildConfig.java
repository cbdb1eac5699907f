package br.com.velnorex.radiofortal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

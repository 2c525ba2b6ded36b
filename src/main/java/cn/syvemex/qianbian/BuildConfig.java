package cn.syvemex.qianbian;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

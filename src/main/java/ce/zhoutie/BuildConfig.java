package ce.zhoutie;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

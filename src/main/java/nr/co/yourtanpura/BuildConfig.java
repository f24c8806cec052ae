package nr.co.yourtanpura;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

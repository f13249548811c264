package rs.rentetix;

public final class BuildConfig {

    public final static boolean DEBUG = true;

}

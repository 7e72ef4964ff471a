package la.pic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

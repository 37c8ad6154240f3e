package nl.taldalia.ane.admob;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}

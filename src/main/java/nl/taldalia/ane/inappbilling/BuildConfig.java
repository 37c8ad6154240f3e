package nl.taldalia.ane.inappbilling;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}

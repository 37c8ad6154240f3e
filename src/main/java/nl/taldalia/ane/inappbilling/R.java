package nl.taldalia.ane.inappbilling;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int notify_icon=0x7f020000;
    }
}

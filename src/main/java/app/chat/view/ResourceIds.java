package app.chat.view;

public final class ResourceIds {
    /**
     * These are set in the static block, so they are not compile-time constants and cannot be
     * switch case labels.
     */
    public static final int primaryResId;
    public static final int secondaryResId;

    static {
        primaryResId = 2131165226;
        secondaryResId = 2131165249;
    }
}

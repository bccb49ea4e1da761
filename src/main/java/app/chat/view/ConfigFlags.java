/*
 * Holds one flag, enabled, which always evaluates to true.
 */
package app.chat.view;

public final class ConfigFlags {
    public static final boolean enabled = Boolean.parseBoolean("true");
}

/*
 * The switch RelativeTime.formatWithSource reads: while enabled is false (the default), only the
 * relative time is shown; once set, the source name follows it after a middle dot.
 */
package app.auth;

public final class FeatureFlags {
    public static boolean enabled;
}

/*
 * Where the player's panels find their services: getSkipBackend hands out the one SkipBackend,
 * the backend's skip-rule endpoints (RemoteSkipBackend), made on first use.
 */
package cn.calsavel.av.play;

public final class AvServiceLocator {
    private static SkipBackend skipBackend;

    private AvServiceLocator() {
    }

    public static synchronized SkipBackend getSkipBackend() {
        if (skipBackend == null) {
            skipBackend = new RemoteSkipBackend();
        }
        return skipBackend;
    }
}

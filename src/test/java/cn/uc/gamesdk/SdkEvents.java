package cn.uc.gamesdk;

/**
 * Test-only access to the SDK stand-in: sends an event as the SDK would (a paid order among them),
 * and forgets the receivers and init state that earlier tests left.
 */
public final class SdkEvents {
    public static void send(int event, Object... args) {
        UCGameSdk.defaultSdk().send(event, args);
    }

    public static void reset() {
        UCGameSdk.defaultSdk().receivers.clear();
        UCGameSdk.defaultSdk().inited = false;
    }
}

// Stand-in for the sign-in/billing SDK: no account or billing service is reached. It sends the events a
// game receives: init, login with a new session id, an unpaid answer to every payment, and the exit.
package cn.uc.gamesdk;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();

    final List<SDKEventReceiver> receivers = new ArrayList<>();
    boolean inited = false;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (params == null || !(params.get("gameParams") instanceof ParamInfo)) {
            send(2, "gameParams missing");
            return;
        }
        inited = true;
        send(1);
    }

    public void execute(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkInited();
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkInited();
        send(4, UUID.randomUUID().toString());
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkInited();
        send(8, "billing unavailable: not paid");
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        send(15, "exit confirmed");
    }

    private void checkInited() throws AliNotInitException {
        if (!inited) {
            throw new AliNotInitException();
        }
    }

    /**
     * Calls each registered receiver's methods subscribed to the event, with the given arguments.
     */
    void send(int event, Object... args) {
        for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && subscribe.event() == event) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}

/*
 * Robolectric tests of the launch path. The manifest's launch intent must resolve to jkzgActivity,
 * which asks for three permissions with request code 9, and answer feeds the system's reply back
 * as an activity result. The launcher then waits 3 s on the main looper, starts GameMainActivity
 * and finishes, and the game screen's start shows the SDK init and login toasts. ShadowLog is
 * pointed at System.out so the app's logs print beside the test's own lines.
 */
package com.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.uc.gamesdk.SdkEvents;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: the launcher activity of the manifest, run in Robolectric, through to the game
 * screen. It prints what happens and asserts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The order the launcher must ask in; assertArrayEquals compares the order too.
     */
    private static final String[] ASKED = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // Clears the SDK's static receivers and init flag, so a game screen from an earlier test
        // does not answer again.
        SdkEvents.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private jkzgActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(jkzgActivity.class.getName(), intent.getComponent().getClassName());
        System.out.println("start: " + intent);
        return Robolectric.buildActivity(jkzgActivity.class, intent).setup().get();
    }

    /**
     * Answers the launch screen's open permission request as the system does.
     */
    private void answer(jkzgActivity launcher, String[] permissions, int... results) {
        // Robolectric records the permission request as a started activity with this action; the
        // result carries the names and one grant code per name, in the same order.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void grantedPermissionsOpenTheGameScreenAfterThreeSecondsAndLogIn() {
        jkzgActivity launcher = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        System.out.println("launch screen asks, code " + request.requestCode + ": "
                + String.join(", ", request.requestedPermissions));
        assertEquals(9, request.requestCode);
        assertArrayEquals(ASKED, request.requestedPermissions);

        // Grants the permissions in the package manager too, so a later permission check also sees
        // them and not only the callback.
        shadowOf(app).grantPermissions(ASKED);
        answer(launcher, ASKED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // At 2999 ms the delayed start is still pending and 1 ms more releases it, so it must be
        // posted with a delay of exactly 3000 ms.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("after 3 s the launch screen opens " + next.getComponent().getClassName()
                + ", finishing: " + launcher.isFinishing());
        assertEquals(GameMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Builds the game screen from the launcher's intent, then runs the posted work so the
        // SDK's init and login events show their toasts; the login toast must be the last one.
        Robolectric.buildActivity(GameMainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        boolean initToast = ShadowToast.showedToast(">> 初始化成功");
        System.out.println("game screen showed " + ShadowToast.shownToastCount() + " toasts: \">> 初始化成功\" "
                + initToast + ", latest \"" + ShadowToast.getTextOfLatestToast() + "\"");
        assertTrue(initToast);
        assertEquals(">> 用户登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsAreAskedForAgain() {
        jkzgActivity launcher = launch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(launcher, ASKED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        // Only the two denied permissions are asked for again, in their original order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        // Even after 5 s the only started activity is that second request and no game screen
        // appears, so the game waits while permissions are still being asked for.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void permissionsRefusedForGoodStillOpenTheGameScreen() {
        jkzgActivity launcher = launch();
        // With all three denied, the next started activity is the game screen, so no new request
        // is started before it.
        answer(launcher, ASKED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(GameMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void broughtToFrontFinishesAtOnce() {
        // Android sets FLAG_ACTIVITY_BROUGHT_TO_FRONT when an existing activity is brought to the
        // front. Only create() runs here, and the launcher must finish without asking for
        // permissions.
        Intent intent = new Intent(app, jkzgActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        jkzgActivity launcher = Robolectric.buildActivity(jkzgActivity.class, intent).create().get();
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getLastRequestedPermission());
    }
}

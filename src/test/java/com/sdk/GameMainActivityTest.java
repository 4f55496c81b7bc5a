/*
 * Robolectric tests of GameMainActivity driven by SDK event numbers. setUp clears the SDK's
 * receivers and init flag and builds a fresh activity. Each test then sends an event through
 * SdkEvents and checks the toast, dialog or intent the activity answers with.
 */
package com.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import cn.uc.gamesdk.SdkEvents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The game screen on the SDK stand-in: its login and init answers, pay and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {
    private GameMainActivity game;

    @Before
    public void setUp() {
        // The reset comes first, so activities from earlier tests no longer receive the events
        // sent here.
        SdkEvents.reset();
        game = Robolectric.buildActivity(GameMainActivity.class).setup().get();
    }

    @Test
    public void loginWithoutSessionOrFailedIsShown() {
        // Event 4 with an empty session id must show the first toast; event 5 is a failed login.
        SdkEvents.send(4, "");
        assertEquals("暂时不支持离线游戏，请登录", ShadowToast.getTextOfLatestToast());
        SdkEvents.send(5, "login refused");
        assertEquals(">> 登录失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initFailureShowsADialogThatCannotBeCancelled() {
        SdkEvents.send(2, "init refused");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("SDK初始化失败,请重新启动.", shadowOf(dialog).getMessage().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void payIsRefusedUnlessTheSdkReportsItPaid() {
        // Without a paid answer from the SDK, doPay must end in the failure toast.
        game.doPay();
        assertEquals(">> 支付失败", ShadowToast.getTextOfLatestToast());

        Bundle bundle = new Bundle();
        // Event 7 with a Bundle is the paid answer; the activity must write result "00" into that
        // same bundle.
        SdkEvents.send(7, bundle);
        assertEquals(">> 支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("00", bundle.getString("result"));
    }

    @Test
    public void backExitsToTheHomeScreen() {
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.isFinishing());
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // ShadowProcess records the kill of the test's own process instead of carrying it out.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

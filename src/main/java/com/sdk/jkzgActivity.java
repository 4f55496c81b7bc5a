/*
 * Shows a splash layout and, after three seconds, starts GameMainActivity and finishes itself. On
 * Android 6.0 and later it first makes sure storage and phone-state permissions are granted. The
 * delay is a Handler message. The permission check sends it directly when nothing is missing;
 * otherwise it asks the system with request code 9, and onRequestPermissionsResult either sends
 * the message or asks again. The handler reads the static activity field, which onCreate sets
 * before any message is queued. The class also holds an SDK event receiver, SDK init code and a
 * failure dialog shaped like those of GameMainActivity.
 */
package com.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.mfp.lcdcg.aligames.R;

import java.util.ArrayList;
import java.util.List;

public class jkzgActivity extends Activity {

	public static Activity activity = null;
	public static SDKParams ssdkParams;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When an existing task is brought forward, the intent carries
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT; finishing and returning here skips the layout, the
		// permission check and the delayed launch, so no second game screen is started.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		setContentView(R.layout.jkzg);

		activity = this;


		// Before API 23 permissions are granted at install time, so only the three-second delay is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkAndRequestPermission();
		} else {
			handler.sendEmptyMessageDelayed(0, 3000);
		}

	}


	private static void exitApp(){
	}
	/**
	 * Any message, whatever its what value, launches GameMainActivity and closes the splash; it
	 * works through the static activity field, so that field must be set before a message is sent.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			activity.startActivity(new Intent().setClass(activity, GameMainActivity.class));
			activity.finish();
		}
	};
	/**
	 * Mirrors the receiver in GameMainActivity with toasts bound to this screen, except that its
	 * onInitSucc only shows a toast and does not start login.
	 */
	private SDKEventReceiver receiver = new SDKEventReceiver() {

		@Subscribe(event = 110002)
		private void onCheckPageResult(String contentId) {
			if (contentId.equals("1.0")) {
			} else if (contentId.equals("0.5")) {
			} else if (contentId.equals("0")) {
			}

		}
		/*
		 * 全局退出事件
		 */
		@Subscribe(event = 15)
		private void onExit(String msg) {
			exitApp();
		}
		/*
		 * 登录成功事件
		 */
		@Subscribe(event = 4)
		private void onLoginSucc(final String sid) {
			Log.d("coins","sid empty==="+TextUtils.isEmpty(sid));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(sid)) {
						Toast.makeText(jkzgActivity.this,
								"暂时不支持离线游戏，请登录", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(jkzgActivity.this, ">> 用户登录成功",
								Toast.LENGTH_LONG).show();
					}
				}

			});
		}
		/*
		 * 登录失败事件
		 */
		@Subscribe(event = 5)
		private void onLoginFailed(String msg) {
			Log.d("coins","onLoginFailed=="+msg);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(jkzgActivity.this, ">> 登录失败",
							Toast.LENGTH_LONG).show();
				}
			});
		}
		/*
		 * 初始化成功事件
		 */
		@Subscribe(event = 1)
		private void onInitSucc() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(jkzgActivity.this, ">> 初始化成功",
							Toast.LENGTH_LONG).show();

				}
			});
		}

		/*
		 * 初始化失败事件
		 */
		@Subscribe(event = 2)
		private void onInitFailed(String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFailedMsg(jkzgActivity.this, "SDK初始化失败,请重新启动.");
					Toast.makeText(jkzgActivity.this, ">> 初始化失败",
							Toast.LENGTH_LONG).show();
				}
			});
		}
		/*
		 * 支付成功事件
		 */
		@Subscribe(event = 7)
		private void onPaySucc(Bundle bundle) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(jkzgActivity.this, ">> 支付成功",
							Toast.LENGTH_LONG).show();
				}
			});

			bundle.getString("response");

			bundle.putString("result",
					"00");
			Log.d("jkzgActivity","pay succ"+bundle);
		}

		/*
		 * 支付失败事件
		 */
		@Subscribe(event = 8)
		private void onPayFail(String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(jkzgActivity.this, ">> 支付失败",
							Toast.LENGTH_LONG).show();
				}
			});
			Log.d("ContentValues", "pay exit");
		}

		/*
		 * 用户退出游戏取消事件
		 */
		@Subscribe(event = 16)
		private void onExitCanceled(String msg) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

	};

	private void ucSdkInit() {
		// 注册SDK事件监听器
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

		try {

			// 创建游戏参数对象
			ParamInfo gameParams = new ParamInfo();
			gameParams.setGameId(593989);
			gameParams.setOrientation(UCOrientation.PORTRAIT);

			// 创建SDKParams对象
			SDKParams sdkParams = new SDKParams();
			sdkParams.put("gameParams", gameParams);
			sdkParams.put("action",
					"checkAddiction");
			ssdkParams=sdkParams;
			// Unlike GameMainActivity's version, no game_had_request_permission entry is put into
			// the parameters before initSdk.
			UCGameSdk.defaultSdk().initSdk(this,
					sdkParams);

			UCGameSdk.defaultSdk().execute(this, sdkParams);

		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}

	}
    private void checkAndRequestPermission()
	{
		// Collects only the permissions of these three that are not yet granted, so a repeat call
		// after a partial grant asks just for what is still missing.
		List<String> lackedPermission = new ArrayList<String>();
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		// 权限都已经有了，延迟后进入游戏主界面
		if (lackedPermission.size() == 0)
		{
			handler.sendEmptyMessageDelayed(0, 3000);
		}
		else
		{

			String[] requestPermissions = new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);

			// The list becomes an array because requestPermissions takes String[]; 9 is the
			// request code onRequestPermissionsResult matches to handle this reply.
			requestPermissions(requestPermissions, 9);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 9 is handled; any other code goes straight to the super call below.
		switch (requestCode) {
			case 9: {
				// A granted first entry starts the 3-second launch, and so does a refused one that
				// the system will not ask for again (never ask again), which would be refused at once
				// in an endless loop. Otherwise, or when an interrupted request returns empty arrays,
				// the check runs again and asks only for the permissions still missing.
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
						|| !shouldShowRequestPermissionRationale(permissions[0]))) {
					handler.sendEmptyMessageDelayed(0, 3000);
				} else {
					checkAndRequestPermission();
				}
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	static void showFailedMsg(final Activity activity, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg).setCancelable(false);
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// finish closes the screen and System.exit(0) then ends the whole process once the
				// button is pressed.
				activity.finish();
				System.exit(0);
			}
		}).show();
	}
}

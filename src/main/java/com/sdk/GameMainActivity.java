/*
 * Runs the game screen on top of the Cocos2d-x activity and connects it to the UC game SDK.
 * onCreate stores the live instance in a static field, builds and sends the SDK parameters, and
 * registers one event receiver. When init succeeds, the receiver starts login with the parameters
 * saved in ssdkParams, so login depends on ucSdkInit having run first. The back key goes through
 * the SDK's exit flow. The exit event, or a failing exit call, ends the process through exitApp,
 * which reaches the screen through the static instance.
 */
package com.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import org.cocos2dx.javascript.AppActivity;

public class GameMainActivity extends AppActivity {

	/**
	 * Set in onCreate so the static exit and exitApp can reach the running screen; it holds
	 * whichever instance ran onCreate last.
	 */
	public static GameMainActivity instance = null;
	/**
	 * Filled by ucSdkInit and read by login, so login only has parameters once ucSdkInit has
	 * stored them here.
	 */
	public static SDKParams ssdkParams;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		//初始化UC sdk
		ucSdkInit();
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

	}

	// The SDK keeps its receivers, so a destroyed screen takes its own out.
	protected void onDestroy() {
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		super.onDestroy();
	}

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
			// An empty sid is handled as no login: the user is told offline play is not supported
			// rather than that login succeeded.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(sid)) {
						Toast.makeText(GameMainActivity.this,
								"暂时不支持离线游戏，请登录", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(GameMainActivity.this, ">> 用户登录成功",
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
					Toast.makeText(GameMainActivity.this, ">> 登录失败",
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
					Toast.makeText(GameMainActivity.this, ">> 初始化成功",
							Toast.LENGTH_LONG).show();
					// Login is started only from the init-success callback, so it runs after
					// initSdk has taken the parameters that login reuses.
					login();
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
					// The dialog cannot be cancelled and its only button finishes the screen and
					// ends the process, so a failed init cannot continue into the game.
					showFailedMsg(GameMainActivity.this, "SDK初始化失败,请重新启动.");
					Toast.makeText(GameMainActivity.this, ">> 初始化失败",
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
					Toast.makeText(GameMainActivity.this, ">> 支付成功",
							Toast.LENGTH_LONG).show();
				}
			});

			bundle.getString("response");

			// Adds a result entry to the bundle the SDK delivered; the log line below prints the
			// bundle including it.
			bundle.putString("result",
					"00");
			Log.d("GameMainActivity","pay succ"+bundle);
		}

		/*
		 * 支付失败事件
		 */
		@Subscribe(event = 8)
		private void onPayFail(String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GameMainActivity.this, ">> 支付失败",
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handed to the SDK's exit flow; returning true skips the default
		// handling that would just finish the activity.
		if (keyCode== KeyEvent.KEYCODE_BACK)
		{
			Log.d("GameMainActivity","onKeyDown--exit()");
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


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
			// The same object is kept for login, so the permission flag put after this line
			// reaches login too.
			ssdkParams=sdkParams;
			sdkParams.put("game_had_request_permission", false);
			UCGameSdk.defaultSdk().initSdk(this,
					sdkParams);

			UCGameSdk.defaultSdk().execute(this, sdkParams);

		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}

	}

	public void login() {
		try {
			UCGameSdk.defaultSdk().login(this, ssdkParams);

		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 退出游戏
	 */
	public static void exit() {
		try {
			// A null second argument sends no extra parameters; if the SDK exit throws, exitApp
			// ends the game directly so the back key still closes it.
			UCGameSdk.defaultSdk().exit(instance,null);
		} catch (Exception e) {
			Log.d("GameMainActivity","exit--"+e.toString());
			exitApp();
		}
	}

	/**
	 * Finishes the screen, brings up the launcher's home screen, then kills this process, so no
	 * code after it runs.
	 */
	private static void exitApp(){
		instance.finish();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		instance.startActivity(intent);
		Process.killProcess(Process.myPid());
	}
	public void doPay() {

		// Order fields are fixed strings, with the amount given as 5; an exception from pay is
		// only logged and the method returns.
		SDKParams params = new SDKParams();
		params.put("app_name", "火车驾驶之旅");
		params.put("product_name", "解锁关卡");
		params.put("order_amount", "5");
		try {
			UCGameSdk.defaultSdk().pay(this, params);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GameMainActivity","charge failed - Exception: " + e.toString() + "\n");
		}

	}


	static void showFailedMsg(final Activity activity, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg).setCancelable(false);
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				System.exit(0);
			}
		}).show();
	}
}

/*
 * Application subclass whose onCreate only calls the base, holding a static SDKParams field.
 */
package com.sdk;

import android.app.Application;

import cn.gundam.sdk.shell.param.SDKParams;

public class MyApplication extends Application{
	public static SDKParams ssdkParams;

	public void onCreate() {
		super.onCreate();

	}
}

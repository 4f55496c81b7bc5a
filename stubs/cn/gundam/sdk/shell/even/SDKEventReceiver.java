// Stand-in for the sign-in/billing SDK's event receiver: its @Subscribe methods get the SDK's events.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}

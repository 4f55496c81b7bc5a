// Stand-in for the sign-in/billing SDK's screen orientation.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT
}

// Stand-in for the sign-in/billing SDK's exception for a call made without an activity.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}

// Stand-in for the sign-in/billing SDK's exception for a call made before init.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}

// Stand-in for the Cocos2d-x game engine's activity: the engine and its game view are not rebuilt.
package org.cocos2dx.javascript;

import android.app.Activity;

/**
 * A plain Activity that the game screen extends.
 */
public class AppActivity extends Activity {
}

// Stand-in for the Unity engine's player activity, which is not rebuilt here: a plain Activity,
// so that the game's MainActivity, which extends it, and the notification, which opens it, can run.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty, so no player view is made, unlike Unity's UnityPlayerActivity, which creates
 * one in onCreate.
 */
public class UnityPlayerActivity extends Activity
{
}

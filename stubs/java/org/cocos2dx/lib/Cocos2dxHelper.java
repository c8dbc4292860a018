/*
 * Plain stand-in of the Cocos2d-x engine's helper: the writable path is the running activity's
 * private files folder, where the engine keeps its own.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static String getCocos2dxWritablePath() {
		return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
	}
}

/*
 * Plain stand-in of the Cocos2d-x engine's Cocos2dxActivity (the engine is a host, not rebuilt):
 * it keeps the running activity for getContext(), makes the view from onCreateView() the content
 * view, and runs runOnGLThread's runnables in order on one thread that stands for the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext = null;
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GLThread");
		t.setDaemon(true);
		return t;
	});

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		// The runnable goes to one daemon executor thread, not into the GL view's render thread as
		// the engine's queueEvent does.
		glThread.execute(runnable);
	}
}

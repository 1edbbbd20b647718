/*
 * Forwards each GLSurfaceView.Renderer callback, on the GL thread, straight to a static native
 * method: surface creation goes to nativeInit, size changes to nativeResize and every frame to
 * nativeRender. The GL10 and EGLConfig arguments are never passed on.
 */
package com.renvelio.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface events and frames to the engine.
 */
public class RCatRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeInit();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}

	private static native void nativeInit();
	private static native void nativeResize(int width, int height);
	private static native void nativeRender();
}

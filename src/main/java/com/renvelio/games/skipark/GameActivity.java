/*
 * Sets up the game's Android activity. It builds a full-screen frame that stacks a text field, the
 * GL surface view with its renderer, and an opaque logo image on top. It then forwards the
 * lifecycle events to the surface view and to the notification, ad and in-app purchase helpers.
 * The logo shows whenever the activity pauses and hides one second after it resumes. The purchase
 * helper is chosen by store platform, and two ad-ready callbacks show their content at once.
 */
package com.renvelio.games.skipark;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.applifier.android.discovery.IApplifierViewListener;
import com.renvelio.engine.RCatAdHelper;
import com.renvelio.engine.RCatEditText;
import com.renvelio.engine.RCatGLSurfaceView;
import com.renvelio.engine.RCatGameActivity;
import com.renvelio.engine.RCatIAPHelper;
import com.renvelio.engine.RCatIAPHelperAmazon;
import com.renvelio.engine.RCatIAPHelperGooglePlay;
import com.renvelio.engine.RCatNotificationHelper;
import com.renvelio.engine.RCatPlatform;
import com.renvelio.engine.RCatPlatform.Platform;
import com.renvelio.engine.RCatRenderer;
import com.renvelio.engine.RCatSoundEngine;

public class GameActivity extends RCatGameActivity implements IApplifierViewListener {

	private ImageView logoImage;
	private RCatGLSurfaceView mGLView;

	static {
		// The static block loads the native library named game when the class is first
		// initialized, before onCreate or any other method runs.
		System.loadLibrary("game");
	}

	protected void InitLibs() 
	{
	}	
	
	// ********************************************************************
	// * Activity lifecycle
	// ********************************************************************

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setAppName(getString(R.string.app_name));
		
		ViewGroup.LayoutParams framelayout_params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout framelayout = new FrameLayout(this);
		framelayout.setLayoutParams(framelayout_params);

		// Edittext layout
		ViewGroup.LayoutParams edittext_layout_params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		// Add an edittext to the layout
		RCatEditText edittext = new RCatEditText(this);
		edittext.setLayoutParams(edittext_layout_params);
		framelayout.addView(edittext);

		// Create a GLSurfaceView instance and add it to the layout
		mGLView = new RCatGLSurfaceView(this);

		// Set dummy id for surface view if it has none
		if (mGLView.getId()==View.NO_ID) {
			mGLView.setId(100);
		}

		// A FrameLayout draws its children in the order they were added, so the logo added later
		// covers both the GL view and the text field.
		framelayout.addView(mGLView);

		RCatRenderer engine = new RCatRenderer();
		mGLView.setRCatRenderer(engine);
		mGLView.setTextField(edittext);		
		
		// Create 'loading launch' image
		logoImage = new ImageView(this);
		logoImage.setImageResource(R.drawable.logo);
		// An opaque white behind the centred logo.
		logoImage.setBackgroundColor(Color.WHITE);
		logoImage.setScaleType(ScaleType.CENTER);
		framelayout.addView(logoImage);		
		
		// Set framelayout
		setContentView(framelayout);
		// The sensor-landscape setting allows either landscape direction but never portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		RCatSoundEngine.initSoundManager(this);
	}	

	@Override
	public void showLaunchImage(boolean show) {
		// INVISIBLE keeps the image's place in the layout, unlike GONE.
		logoImage.setVisibility(show?View.VISIBLE:View.INVISIBLE);
	}

	private void hideLaunchImage() {
		// The hide runs on the UI thread one second later. If a pause shows the logo within that
		// second, the pending runnable still hides it when it fires.
		logoImage.postDelayed(new Runnable(){
			public void run() {
				logoImage.setVisibility(View.INVISIBLE);
			}}, 1000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();		
		RCatNotificationHelper.onPause(this);
		// The logo then covers the surface when the activity comes back, until the delayed hide in
		// onResume clears it.
		showLaunchImage(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();		
		RCatNotificationHelper.onResume(this);
		RCatAdHelper.onResume(this);
		hideLaunchImage();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity being started
		mGLView.onStart();
		RCatIAPHelper.onStart(this);
	}	

	@Override
	protected void onStop() {
		super.onStop();
		// Activity being stopped
		mGLView.onStop();
		RCatIAPHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Activity being destroyed
		RCatIAPHelper.onDestroy(this);
	}

	@Override
	public Object getIAPHelperWrapper() {
		Platform platform = RCatPlatform.getPlaftorm();
		// Amazon and Google Play each get their own helper, and any other platform gets null.
		if (platform == Platform.AMAZON)
			return new RCatIAPHelperAmazon();
		else
		if (platform == Platform.GOOGLE_PLAY)
			return new RCatIAPHelperGooglePlay();
		else
			return null;
	}

	@Override
	public void onBannerReady() {}

	@Override
	public void onInterstitialReady() {
		RCatAdHelper.showInterstitial();		
	}

	@Override
	public void onFeaturedGamesReady() {
		RCatAdHelper.showFeaturedGames();
	}

	@Override
	public void onCustomInterstitialReady() {}

	@Override
	public void onAnimatedReady() {}
}

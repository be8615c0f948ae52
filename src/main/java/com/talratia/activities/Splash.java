/*
 * Shows the launch screen, optionally plays a two-stage image animation, starts loading service
 * info, and moves on once that info has arrived. onResume creates a Handler and schedules
 * initSplash. With the default splash, the waiting animation, playing animation and readiness
 * check follow one another, each posted to that same handler. checkAndProceed polls
 * NCIApp.infoLoaded, counting down from TIMEOUT, and shows a retry dialog at zero. onPause clears
 * the handler, so leaving the screen cancels every pending step and the next onResume starts the
 * sequence over.
 */
package com.talratia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talratia.NCIApp;
import com.talratia.purehealth.R;
import com.talratia.services.CheckInService;

public class Splash extends Activity implements Animation.AnimationListener
{
	/**
	 * The image and animation fields are assigned in onCreate only when useDefaultSplash is true,
	 * and are read only on that path.
	 */
	ImageView waitingImage;
	ImageView playingImage;
	Animation waitingAnimation;
	Animation playingAnimation;
	boolean useDefaultSplash;

	/**
	 * Created in onResume and cleared in onPause; every delayed step is posted here so one
	 * removeCallbacksAndMessages call cancels them all.
	 */
	private Handler handler = null;

	private void startPlayingAfterWait()
	{
		playSplashAnimation();
	}

	private void afterPlayingAnimation()
	{
		checkAndProceed(TIMEOUT);
	}

	/**
	 * Reached from the delayed post in checkAndProceed, so each call moves the countdown one step
	 * closer to the error dialog.
	 */
	private  void countdownCheck(int count)
	{
		checkAndProceed(count -1 );
	}

	private void runInitialSplash()
	{
		initSplash();
	}

	protected void initSplash()
	{
		if(useDefaultSplash)
		{
			waitingImage.startAnimation(waitingAnimation);
			// The default timeline is: waiting animation 1250 ms after resume, playing animation
			// 725 ms later, first readiness check 725 ms after that.
			handler.postAtTime(this::startPlayingAfterWait, SystemClock.uptimeMillis() + ANIMATION_WAIT_DURATION);
		}

		Intent intent = getIntent();
		String baseUrl = intent.getStringExtra("urlBase");
		if(baseUrl != null)
		{
			// allow endpoint override
			CheckInService.baseUrl = baseUrl;
		}

		Application app = getApplication();
		// fetch the service info directly instead of waiting for it to go stale
		if(app instanceof NCIApp)
		{
			NCIApp nciApp = (NCIApp)app;
			nciApp.initialize(this);
			nciApp.fetchIfStale(nciApp.createService());
		}

		if(!useDefaultSplash) {
			// With no animation to wait for, the readiness check starts right away.
			checkAndProceed(TIMEOUT);
		}
	}

	protected void playSplashAnimation()
	{
		playingImage.setVisibility(View.VISIBLE);
		waitingImage.setVisibility(View.GONE);
		playingImage.startAnimation(playingAnimation);
		handler.postAtTime(this::afterPlayingAnimation, SystemClock.uptimeMillis() + ANIMATION_WAIT_DURATION);
	}

	/**
	 * Trace with TIMEOUT 2 and info never arriving: count 2 fails and reposts, count 1 runs 3000
	 * ms later and reposts, count 0 shows the dialog about 6 s after the first check. Retry
	 * refetches the info and restarts the countdown at TIMEOUT.
	 */
	protected void checkAndProceed(int count)
	{
		if(count == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_title);
			builder.setMessage(R.string.search_error_message);
			builder.setPositiveButton(R.string.error_retry, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Application app = getApplication();
					if(app instanceof NCIApp)
					{
						NCIApp nciApp = (NCIApp)app;
						nciApp.fetchInfoMap(nciApp.createService());
					}
					checkAndProceed(TIMEOUT);
				}
			});
			builder.show();
			return;
		}

		Application app = getApplication();
		// An application that is not an NCIApp is treated as ready and goes straight to the next
		// screen.
		if(app instanceof NCIApp && !((NCIApp)app).infoLoaded)
		{
			handler.postAtTime(() -> countdownCheck(count), SystemClock.uptimeMillis() + TIMEOUT_DURATION);
			return;
		}

		proceedToNextScreen();
	}

	protected void proceedToNextScreen()
	{
		Intent intent;
		// VisitType is chosen only when the service info has a non-empty filter list; otherwise,
		// including for a non-NCIApp application, LocatorActivity is opened.
		if(getApplication() instanceof NCIApp) {
			if((((NCIApp) getApplication()).getInfoFor(null)).getServiceFilters(null) != null
					&& !(((NCIApp) getApplication()).getInfoFor(null)).getServiceFilters(null).isEmpty()) {
				intent = new Intent(getApplicationContext(), VisitType.class);
			} else {
				intent = new Intent(getApplicationContext(), LocatorActivity.class);
			}
		} else {
			intent = new Intent(getApplicationContext(), LocatorActivity.class);
		}
		startActivity(intent);
		// finish removes the splash, so Back from the next screen does not return here.
		finish();
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		useDefaultSplash = !getResources().getBoolean(R.bool.customSplashScreen);
		if(useDefaultSplash)
		{
			playingImage = (ImageView)findViewById(R.id.playingimg);
			waitingImage = (ImageView)findViewById(R.id.waitingimg);

			waitingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation1);
			waitingAnimation.reset();
			waitingAnimation.setAnimationListener(this);

			playingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation2);
			playingAnimation.reset();
			playingAnimation.setAnimationListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		//reset timer handler
		if(handler !=null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(useDefaultSplash)
		{
			// Rewinds both animations so a resumed screen plays them from the start.
			waitingAnimation.reset();
			playingAnimation.reset();
		}

		handler = new Handler();
		handler.postAtTime(this::runInitialSplash, SystemClock.uptimeMillis() + INITIAL_TIMEOUT_DURATION);
	}

	private static final int TIMEOUT_DURATION = 3000; // wait in millis
	private static final int INITIAL_TIMEOUT_DURATION = 1250; // wait in millis
	private static final int ANIMATION_WAIT_DURATION = 725; // wait in millis
	private static final int TIMEOUT = 2; // number of checks before the error prompt occurs

}

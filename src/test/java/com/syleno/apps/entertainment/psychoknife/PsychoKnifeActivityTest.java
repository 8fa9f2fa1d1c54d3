/*
 * Robolectric tests that run PsychoKnifeActivity through its lifecycle and feed it synthetic
 * accelerometer events, then check the images, sounds, vibration, music volume and sensor
 * listeners that result. Before each test, launch() registers a shadow accelerometer, sets the
 * music volume to 3 and starts the activity from the launcher intent; after each test, close()
 * tears it down. The helpers read the results back: shown() gives an ImageView's drawable
 * resource, soundPool() reads SoundManager's static pool, and waitForReset() advances the main
 * looper past the reset that the activity schedules.
 */
package com.syleno.apps.entertainment.psychoknife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PsychoKnifeActivityTest {
	
	/**
	 * A single sensor instance is used both to register with the sensor manager and to tag every
	 * event, so the activity's listener sees events from the sensor it found.
	 */
	private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private Intent mLaunchIntent;
	private ActivityController<PsychoKnifeActivity> mController;
	private PsychoKnifeActivity mActivity;
	private ShadowSensorManager mSensorManager;
	private AudioManager mAudioManager;
	
	@Before
	public void launch() {
		Context app = RuntimeEnvironment.getApplication();
		mSensorManager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// The sensor must be added before setup() runs, because resume is where the activity
		// registers its listener.
		mSensorManager.addSensor(mAccelerometer);
		mAudioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is the baseline that pauseStopsListeningAndRestoresOriginalVolume expects to
		// get back after pause.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		
		mLaunchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume, so each test begins with the activity already
		// listening.
		mController = Robolectric.buildActivity(PsychoKnifeActivity.class, mLaunchIntent).setup();
		mActivity = mController.get();
	}
	
	@After
	public void close() {
		mController.close();
	}
	
	/**
	 * Only the y axis carries force; the tests show that 14 triggers a stab and 13.9 does not.
	 */
	private void stab(float y) {
		mSensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(mAccelerometer).setValues(new float[] {0f, y, 0f}).build());
	}
	
	/**
	 * Idling 400 ms runs the pending reset; the tests expect knife1 to be back and vibration
	 * stopped once it has run.
	 */
	private void waitForReset() {
		shadowOf(mActivity.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
	
	private int shown(int viewId) {
		Drawable drawable = ((ImageView) mActivity.findViewById(viewId)).getDrawable();
		// An empty view maps to 0, which lets tests assert that an overlay is cleared with
		// assertEquals(0, ...).
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}
	
	private static SoundPool soundPool() {
		// The pool is a static field, so every SoundManager shares it, and it reads as null once
		// it has been released.
		return ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool");
	}
	
	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE));
	}
	
	@Test
	public void launchShowsKnifeFromLauncherEntry() {
		assertEquals(PsychoKnifeActivity.class.getName(), mLaunchIntent.getComponent().getClassName());
		assertEquals("PsychoKnife", mActivity.getTitle().toString());
		assertEquals(R.drawable.knife1, shown(R.id.knifeImageView));
		assertEquals(R.drawable.background1,
				shadowOf(((View) mActivity.findViewById(R.id.knifeImageView).getParent()).getBackground()).getCreatedFromResId());
		assertEquals(0, shown(R.id.knifeBackgroundImageView));
		assertNotNull(soundPool());
	}
	
	@Test
	public void resumeRaisesMusicVolumeAndListensToAccelerometer() {
		assertEquals(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, mSensorManager.getListeners().size());
	}
	
	@Test
	public void stabPlaysFirstSoundShowsBloodAndVibratesUntilReset() {
		stab(14f);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.psycho2));
		assertEquals(R.drawable.background2, shown(R.id.knifeBackgroundImageView));
		assertEquals(R.drawable.knife2, shown(R.id.knifeImageView));
		assertTrue(vibrator().isVibrating());
		assertEquals(500L, vibrator().getMilliseconds());
		
		waitForReset();
		assertEquals(R.drawable.knife1, shown(R.id.knifeImageView));
		assertFalse(vibrator().isVibrating());
	}
	
	@Test
	public void weakShakesAndShakesDuringResetAreIgnored() {
		stab(13.9f);
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.psycho2));
		assertEquals(R.drawable.knife1, shown(R.id.knifeImageView));
		assertFalse(vibrator().isVibrating());
		
		stab(20f);
		stab(20f);
		// The second stab arrives before any reset has run, so only the first stab plays.
		assertEquals(1, shadowOf(soundPool()).getResourcePlaybacks(R.raw.psycho2).size());
	}
	
	@Test
	public void fourthStabSwitchesToFrenzyAndSeventhClearsOverlay() {
		// Stabs one to three play psycho2; the fourth begins psycho6.
		for (int i = 0; i < 3; i++) {
			stab(20f);
			waitForReset();
		}
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.psycho6));
		
		stab(20f);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.psycho6));
		assertEquals(R.drawable.background3, shown(R.id.knifeBackgroundImageView));
		assertEquals(R.drawable.knife3, shown(R.id.knifeImageView));
		waitForReset();
		
		for (int i = 0; i < 3; i++) {
			stab(20f);
			waitForReset();
		}
		// Stabs four to seven play psycho6 four times, and after the seventh the overlay is empty.
		assertEquals(4, shadowOf(soundPool()).getResourcePlaybacks(R.raw.psycho6).size());
		assertEquals(0, shown(R.id.knifeBackgroundImageView));
		
		stab(20f);
		// The eighth stab goes back to psycho2, so three plays plus this one make four.
		assertEquals(4, shadowOf(soundPool()).getResourcePlaybacks(R.raw.psycho2).size());
	}
	
	@Test
	public void pauseStopsListeningAndRestoresOriginalVolume() {
		mController.pause();
		assertTrue(mSensorManager.getListeners().isEmpty());
		assertEquals(3, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
	
	@Test
	public void closeReleasesSoundsAndDropsPendingReset() {
		stab(20f);
		mController.pause().stop().destroy();
		// After destroy the static pool is null, and idling afterwards leaves knife2 showing,
		// which shows the pending reset was removed.
		assertNull(soundPool());
		waitForReset();
		assertEquals(R.drawable.knife2, shown(R.id.knifeImageView));
	}
	
	@Test
	public void soundManagerPlaysAddedSoundByKeyAndReleasesOnClear() {
		SoundManager soundManager = new SoundManager(mActivity, 1);
		soundManager.addSound(7, R.raw.psycho8);
		int streamId = soundManager.playSound(7, 0.5f);
		// The volume passed to playSound is used as the left channel volume.
		assertEquals(0.5f, shadowOf(soundPool()).getResourcePlaybacks(R.raw.psycho8).get(0).leftVolume, 0f);
		soundManager.setVolume(streamId, 0.2f);
		soundManager.pauseSound(streamId);
		soundManager.stopSound(streamId);
		soundManager.clear();
		assertNull(soundPool());
	}
}

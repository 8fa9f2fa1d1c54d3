/*
 * A toy screen that reacts to a hard swing of the phone. onResume saves the current music volume,
 * raises it to the maximum and starts listening to the accelerometer, and onPause stops listening
 * and restores the saved volume. Each swing past the threshold plays a sound, swaps the knife and
 * background images and vibrates. A runnable posted 400 ms later then brings back the resting
 * knife. A hit counter kept across swings chooses between the two sounds and images.
 */
package com.syleno.apps.entertainment.psychoknife;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.ImageView;

public class PsychoKnifeActivity extends Activity {
	
	/**
	 * These are keys into SoundManager's map, not resource ids, so they only need to differ from
	 * each other.
	 */
	private final int PSYCHO_SOUND1_ID = 1313; //random ids
	private final int PSYCHO_SOUND2_ID = 1314; //random ids
	/**
	 * Threshold on the y-axis acceleration in m/s² after truncation to int, so a reading must
	 * reach 14.0 to count, well above the roughly 9.8 of gravity at rest.
	 */
	private final int PSYCHO_SENSITIVITY = 13;
	
	private SensorManager mSensorManager;
	private Vibrator mVibrate;
	/**
	 * Runs mRunnable on the main thread, so the reset can change the image view directly.
	 */
	private Handler mHandler = new Handler() {
	};
	
	private SoundManager mSoundManager;
	private ImageView mKnifeImageView;
	
	/**
	 * Set on a hit and cleared by mRunnable, so swings during the 400 ms reset window start no new
	 * sound.
	 */
	private boolean isSoundPlaying = false;
	
	private ImageView mKnifeBackgroundImageView;
	
	//AudioManager code
	private AudioManager mAudioManager;
    private int mMaxVolume;
    private int mOriginalVolume;
	//End AudioManager code
	
	//number of hits before switching to the second sound
	private int mSoundFlag = 0;
	/**
	 * With 3, the first three hits play the first sound and the next four play the second (see the
	 * reset check in the listener).
	 */
	private int mMaxFlagToSoundChange = 3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        getResources().getString(R.string.app_name);
        
    	mKnifeBackgroundImageView = (ImageView) findViewById(R.id.knifeBackgroundImageView);
    	mVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	mSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        
        // Shows the resting knife; a hit swaps in knife2 or knife3 and mRunnable brings knife1
        // back.
        setupKnifeAnimation(R.drawable.knife1);
        
        initialiseSound();
    }
	
	private void setupKnifeAnimation(int pResId) {
		mKnifeImageView = (ImageView) findViewById(R.id.knifeImageView);
		mKnifeImageView.setImageResource(pResId);
	}
	
	private void initialiseMaxOriginalSound() {
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        
        // Read on every resume, so the saved original is whatever volume the user had before
        // onResume raises it.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        //get original volume
        mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	private void initialiseSound() {
		//sounds
        mSoundManager = new SoundManager(this, 1);  
        mSoundManager.addSound(PSYCHO_SOUND1_ID, R.raw.psycho2);  
        mSoundManager.addSound(PSYCHO_SOUND2_ID, R.raw.psycho6);  
        //sounds
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Must run before setStreamVolume, because it fetches mAudioManager and saves the volume
        // that onPause restores.
        initialiseMaxOriginalSound();
        
        mAudioManager.setStreamVolume(
         AudioManager.STREAM_MUSIC,
         mMaxVolume,
         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        
        mSensorManager.registerListener(mSensorListener,   
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),   
                SensorManager.SENSOR_DELAY_GAME);  
    }
	
	@Override
    public void onPause() {
        super.onPause();
        
        // Listening only between onResume and onPause means hidden-screen motion triggers no hits.
        mSensorManager.unregisterListener(mSensorListener);
        
        //set back the original volume
        mAudioManager.setStreamVolume(
         AudioManager.STREAM_MUSIC,
         mOriginalVolume,
         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mSoundManager != null) {
        	mSoundManager.clear();
        }
        
        if (mHandler != null) {
        	// Drops a pending reset so mRunnable does not change views after the activity is
        	// destroyed.
        	mHandler.removeCallbacks(mRunnable);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    private SensorEventListener mSensorListener = new SensorEventListener() {  
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}  

        public void onSensorChanged(SensorEvent event) {  
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {  
                float[] values = event.values;  
                // Index 1 is the device's y axis; the cast truncates toward zero, so 13.9 becomes
                // 13 and does not pass.
                int y = (int)values[1];  
                
                if (mSoundManager == null) {
                	initialiseSound();
                }
                
                if (y > PSYCHO_SENSITIVITY) {
                	if (y > 0) {
						if (!isSoundPlaying) {
							isSoundPlaying = true;
							
							// Trace: with flag 0, 1 and 2 the else branch runs (first sound,
							// background2); with flag 3 to 6 this branch runs; after the seventh
							// hit the flag is 7.
							if (mSoundFlag >= mMaxFlagToSoundChange) {
								mSoundManager.playSound(PSYCHO_SOUND2_ID, mMaxVolume);  
                                mKnifeBackgroundImageView.setImageResource(R.drawable.background3);
                                setupKnifeAnimation(R.drawable.knife3);
                                mVibrate.vibrate(500L);
								
								mSoundFlag++;
                            } else {
								mSoundManager.playSound(PSYCHO_SOUND1_ID, mMaxVolume);
								mKnifeBackgroundImageView.setImageResource(R.drawable.background2);
                                setupKnifeAnimation(R.drawable.knife2);
                                mVibrate.vibrate(500L);
								
                                mSoundFlag++;
							}
							
							// Ends the hit after 400 ms, cutting the 500 ms vibration short and
							// allowing the next hit.
							mHandler.postDelayed(mRunnable, 400);
                            
						}
						
						// Checked even while a sound is playing; 7 > 6 resets the cycle to the
						// first sound and clears the background image.
						if (mSoundFlag > (mMaxFlagToSoundChange + mMaxFlagToSoundChange)) {
							mSoundFlag = 0;
                            mKnifeBackgroundImageView.setImageResource(0);
						}
                	}
                }
            }  
        }  
    };
    
    private Runnable mRunnable = new Runnable() {
		public void run() {
			isSoundPlaying = false;
			setupKnifeAnimation(R.drawable.knife1);
			mVibrate.cancel();
		}
	};
}

/*
 * Wraps one SoundPool on the music stream, plus a map from caller-chosen keys to loaded sample
 * ids. Both are static, so all instances share them. A new instance reuses any existing pool but
 * replaces the map. clear releases the pool and drops the map, so the next construction builds a
 * fresh pool. Sounds must be added before they are played.
 */
package com.syleno.apps.entertainment.psychoknife;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {	
	private static SoundPool mSoundPool;  
	private static HashMap<Integer, Integer> mSoundPoolMap;  
	
	private Context mContext;
	
	public SoundManager(Context pCon, int pStreamNumbers)  
	{
		mContext = pCon;
		// A pool is only created when none exists, so pStreamNumbers takes effect only on the
		// first construction after clear.
		while(mSoundPool == null) {
            mSoundPool = new SoundPool(pStreamNumbers, AudioManager.STREAM_MUSIC, 0);  
        }  
      
        mSoundPoolMap = new HashMap<Integer, Integer>();  
	}
	
	public void addSound(int pIdKey, int pResID)  
    {  
        // load returns a sample id at once while decoding continues in the background, so playing
        // right after adding may be silent.
        mSoundPoolMap.put(pIdKey, mSoundPool.load(mContext, pResID, 1));  
    }
	
	/** 
	 * Play a sound from the pIndex 
	 *  
	 * @param pIndex - key of the sound 
	 * @param pVolumePercent - left and right volume 
	 */  
	public int playSound(int pIndex, float pVolumePercent)   
	{  
		// The key must have been added; for an unknown key get returns null, and unboxing it
		// throws. Plays with priority 1, no loop and normal rate, and returns the stream id that
		// setVolume, stopSound and pauseSound take.
		return mSoundPool.play(mSoundPoolMap.get(pIndex), pVolumePercent, pVolumePercent, 1, 0, 1f);  
	}
	
	public void setVolume(int streamID, float volumePercent)
	{
		mSoundPool.setVolume(streamID, volumePercent, volumePercent);
	}
	
	public void stopSound(int streamID)  
    {  
        mSoundPool.stop(streamID);  
    }
	
	public void pauseSound(int streamID)  
    {  
        mSoundPool.pause(streamID);  
    }
	
	public void clear() {
		if (mSoundPool != null) {
			mSoundPool.release();
			// Setting the field to null lets a later constructor build a new pool.
			mSoundPool = null;
		}
		
		if (mSoundPoolMap != null)  {
			mSoundPoolMap.clear();
			mSoundPoolMap = null;
        }
	}
}

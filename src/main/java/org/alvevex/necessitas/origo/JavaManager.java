/*
 * Static bridge that lets callers play sound effects and looping background music from app assets,
 * toggle a global mute, send analytics design events, and reach activity features such as banner
 * ads, interstitials and external links. Nearly all state is static, so an instance matters only
 * for setActivity and initSoundPool, which registers that instance as the pool's load listener.
 * Callers must supply an asset manager and initialize the pool before loadSound or playSound
 * return anything but 0. They must also set the activity before the ad, link and banner-height
 * calls do anything. The soundsSilenced and musicOn flags are checked by the play, volume and
 * resume paths, so mute and music settings persist through pause and resume cycles.
 */
package org.alvevex.necessitas.origo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class JavaManager implements android.media.SoundPool.OnLoadCompleteListener {
	/**
	 * Run state read through getState: setRunningState stores 1 and setPausedState stores 0, and
	 * nothing else in this class changes it.
	 */
	private static int state=0;
    private static String LOG = "JavaManager";
    private static QtActivity mActivity = null;
    private static android.media.MediaPlayer mediaPlayer = null;
    private static android.media.SoundPool soundPool = null;
    private static android.content.res.AssetManager assetManager = null;
    private static boolean soundsSilenced = false;
    private static boolean musicOn = false;
    private static int playingMusicNumber = -1;
    /**
     * Volumes keyed by sample id for sounds that should start looping as soon as SoundPool reports
     * them loaded; loadSound fills it and onLoadComplete reads it.
     */
    private static java.util.Hashtable<Integer, Float> playSoundOnLoaded = new java.util.Hashtable<Integer, Float>();
    /**
     * Last stream id returned for each sample id; playing the same sample again overwrites the
     * entry, so only the newest stream can be looked up.
     */
    private static java.util.Hashtable<Integer, Integer> streamIdForSoundId = new java.util.Hashtable<Integer, Integer>();
    
    private static String userAgent = "";
    public static com.gameanalytics.android.GameAnalytics gameAnalytics = null;
        
    /**
     * Although this is an instance method, it writes the shared static field, so whichever
     * instance calls it sets the activity used by every static call.
     */
    public void setActivity(QtActivity activity) {
        mActivity = activity;
    }
    
    public static int getState()
    {
    	return state;
    }
    
    public static void setRunningState()
    {
    	state = 1;
    }
    
    public static void setPausedState()
    {
    	state = 0;
    }

    /**
     * Creates the pool once, for up to 10 simultaneous streams on the music stream type; later
     * calls keep the first pool and its listener.
     */
    public void initSoundPool() {
        if (soundPool == null) {
            soundPool = new android.media.SoundPool(10,
                                                    android.media.AudioManager.STREAM_MUSIC,
                                                    0);
            soundPool.setOnLoadCompleteListener(this);
        }
    }

    public static void setAssetManager(android.content.res.AssetManager am) {
        assetManager = am;
    }

    /**
     * SoundPool calls this after each load, and status 0 means success. Only samples queued by
     * loadSound with startLooping are started here, looping without end at priority 1000, and at
     * zero volume while muted so the stream still exists and is tracked.
     */
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0 && playSoundOnLoaded.get(sampleId) != null) {
            float vol = playSoundOnLoaded.get(sampleId).floatValue();
            if (soundsSilenced) {
                vol = 0.0f;
            }
            int streamId = soundPool.play(sampleId,
                                          vol, vol, // volume
                                          1000, // priority
                                          -1, // loop
                                          1.0f // rate
                                          );
            streamIdForSoundId.put(sampleId, streamId);
        }
    }

    /**
     * Returns the SoundPool sample id, or 0 when the pool or asset manager is missing or the asset
     * cannot be opened. The descriptor is closed as soon as the load has been queued.
     */
    public static int loadSound(String filename, boolean startLooping, float vol) {
        if (soundPool == null) {
            Log.d(LOG, "soundpool not initialized.");
            return 0;
        }
        
        if (assetManager == null) {
            Log.d(LOG, "Asset manager not initialized.");
            return 0;
        }

        try {
            android.content.res.AssetFileDescriptor soundFd = 
                assetManager.openFd(filename);
            int soundId = soundPool.load(soundFd, 1);
            soundFd.close();

            // onLoadComplete() starts the sound looping once it has loaded.
            if (startLooping) {
                playSoundOnLoaded.put(soundId, vol);
            }
            return soundId;
        } catch (java.io.IOException ioe) {
            Log.d(LOG, "could not open file: " + filename);
            return 0;
        }
    }

    /**
     * Priority is 1000 for looping sounds and 1 for one-shots, so looping streams are kept when
     * the 10-stream pool is full. A loop value of -1 repeats without end and 0 plays once. Returns
     * 0 without playing while muted or uninitialized.
     */
    public static int playSound(int soundId, float vol, boolean looping) {
        if (soundPool == null || soundsSilenced) {
            return 0;
        }

        int streamId = soundPool.play(soundId,
                                      vol, vol, // volume
                                      1 + ((looping)?999:0), // priority
                                      (looping)?-1:0, // loop
                                      1.0f // rate
                                      );
        streamIdForSoundId.put(soundId, streamId);
        return streamId;
    }

    public static void setRate(int streamId, float newRate) {
        if (soundPool == null) return;
        // Clamps to the 0.5 to 2.0 range, so 3.0 becomes 2.0 and 0.2 becomes 0.5.
        if (newRate < 0.5f) newRate = 0.5f;
        if (newRate > 2.0f) newRate = 2.0f;
        soundPool.setRate(streamId, newRate);
    }

    public static void setVolume(int streamId, float newVol) {
        if (soundPool == null) return;
        // Muting is applied before clamping, so every request becomes 0 while silenced; otherwise
        // 1.5 becomes 1 and -0.3 becomes 0.
        if (soundsSilenced) newVol = 0;
        if (newVol > 1) newVol = 1;
        if (newVol < 0) newVol = 0;
        soundPool.setVolume(streamId, newVol, newVol);
    }

    public static void pauseAll() {
        if (soundPool != null) {
            // autoPause pauses all active streams in the pool so that autoResume can restart the
            // same set later.
            soundPool.autoPause();
        }
        
        if (mediaPlayer != null) {
        	mediaPlayer.pause();
        }
    }

    public static void resumeAll() {
    	// Music restarts only if it is switched on and sound is not muted, so music the user
    	// turned off stays silent after a resume.
    	if (!soundsSilenced && mediaPlayer != null && musicOn) {
    		mediaPlayer.start();
    	}
    	
        if (soundPool != null && !soundsSilenced) {
            soundPool.autoResume();
        }
    }

    public static void stopStream(int streamId) {
        if (soundPool != null) {
            soundPool.stop(streamId);
        }
    }

    public static void releaseSounds() {
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Returns 0 when the sample was never played or started, the same value playSound returns when
     * it plays nothing.
     */
    public static int getStreamIdForSound(int soundId) {
        Integer streamId = streamIdForSoundId.get(soundId);
        if (streamId == null) {
            return 0;
        } else {
            return streamId.intValue();
        }
    }

    public static void setSoundsSilenced(boolean silent) {
        if (silent && !soundsSilenced) {
            pauseAll();
        }
        if (!silent && soundsSilenced) {
            // The flag must be cleared before resumeAll, which resumes nothing while
            // soundsSilenced is true; the assignment after this block then stores the same false
            // again.
            soundsSilenced = false;
            resumeAll();
        }
        
        Log.d(LOG, "Setting sound silenced to: " + silent);
        soundsSilenced = silent;
    }
    
    public static void setUserAgent(String newUserAgent) {
    	userAgent = newUserAgent;
    }
    
    public static String getUserAgent() {
    	return userAgent;
    }
    
    public static void launchFacebook() {
    	if (mActivity == null) {
    		Log.i(LOG, "Activity not set.");
    		return;
    	}
    	
    	final String facebookPageId = "FACEBOOK_PAGE_ID";
    	String facebookPage = "ExampleGamePage";
    	
    	String uri = "fb://page/" + facebookPageId;
    	Intent facebookApp = new Intent(Intent.ACTION_VIEW);
    	facebookApp.setData(Uri.parse(uri));
    	// Asks the package manager for activities that accept the fb page URI; if there are none,
    	// the same intent is pointed at the web page instead, so a browser can handle it.
    	List<ResolveInfo> intents = mActivity.getPackageManager().queryIntentActivities(facebookApp, PackageManager.MATCH_DEFAULT_ONLY);
	    if(0==intents.size()){
	        String uriBrowser = "https://www.facebook.com/" + facebookPage;
	        facebookApp.setData(Uri.parse(uriBrowser));
	    }
	    mActivity.startActivity(facebookApp);
	    
    }
    
    public static void showBannerAds() {
    	if (mActivity != null) {
    		mActivity.showBannerAds();
    	}
    }
    
    public static void hideBannerAds() {
    	if (mActivity != null) {
    		mActivity.hideBannerAds();
    	}
    }
    
    public static void displayInterstitial() {
    	if (mActivity != null) {
    		mActivity.displayInterstitial();
    	}
    }
    
    public static void playMusic(int nr) 
    {
    	if (assetManager == null) {
            Log.d(LOG, "JavaManager::playmusic - assetmanager not initialized");
            return;
        }
    	
    	String musicFile;
    	
    	// Maps track numbers 0 to 2 to asset files; any other number returns without touching the
    	// current music.
    	switch (nr)
    	{
    		case 0:
    			musicFile = "POL-dream-of-life-medium.ogg";
    			break;
    		case 1:
    			musicFile = "POL-leather-boots-long.ogg";
    			break;
    		case 2:
    			musicFile = "POL-rebel-long.ogg";
    			break;
    		default:
    			return;
    	}
    	
    	// Skips reloading when the requested track is already current, and does nothing while
    	// music is switched off.
    	if (playingMusicNumber == nr || !musicOn) {
    		return;
    	}
    	
    	playingMusicNumber = nr;
    	
    	// The player is created on first use and reused for every later track.
    	if (mediaPlayer == null) {
    		mediaPlayer = new MediaPlayer();
    	}
    	
    	try {
        	if (mediaPlayer.isPlaying()) {
        		mediaPlayer.stop();
        	}
        	// A paused player still holds its data source and must be reset too.
        	mediaPlayer.reset();
        	
    		android.content.res.AssetFileDescriptor musicFd = assetManager.openFd(musicFile);
    		mediaPlayer.setDataSource(musicFd.getFileDescriptor(), musicFd.getStartOffset(), musicFd.getLength());
    		mediaPlayer.prepare();
    		mediaPlayer.setLooping(true);
    		mediaPlayer.start();
    		// Volume is set to 0.2 on both channels each time a track starts.
    		mediaPlayer.setVolume(0.2f, 0.2f);
    		if (!musicOn) {
    			mediaPlayer.pause();
    		}
			musicFd.close();
		} catch (IOException e) {
	         Log.d(LOG, "could not open music file: " + musicFile);
		}
    	
    	// Leaves a freshly started track paused while muted; resumeAll starts it once sound is
    	// unsilenced and music is on.
    	if (soundsSilenced) {
    		mediaPlayer.pause();
    	}
    	
    	return;
    }
    
    /**
     * With no player yet, musicOn must be set before playMusic is called, because playMusic
     * returns early while music is off; it uses the recorded track number, or 0 when
     * playingMusicNumber is still -1. With an existing player, only start or pause is done, and
     * start is skipped while muted.
     */
    public static void setMusicPlaying(boolean active) {
    	if (active && mediaPlayer == null) {
    		musicOn = active;
    		int nr = 0;
    		if (playingMusicNumber >= 0) {
    			nr = playingMusicNumber;
    		}
    		playMusic(nr);
    	} else
    	if (mediaPlayer != null) {
    		musicOn = active;
    		if (active && !soundsSilenced) {
    			mediaPlayer.start();
    		} else {
    			mediaPlayer.pause();
    		}
    	}
    }
    
    public static void newGameAnalyticsDesignEvent(String eventId, float eventValue,
    										String area, float x, float y, float z) {
    	// Events are dropped without notice while gameAnalytics is null.
    	if (gameAnalytics != null) {
    		gameAnalytics.newDesignEvent(eventId, eventValue, area, x, y, z);
    	}
    }
    
    /**
     * Returns -1 when no activity is set; otherwise returns whatever the activity reports.
     */
    public static int getBannerHeight() {
    	if (mActivity == null) {
    		return -1;
    	}
    	
    	return mActivity.getBannerHeight();
    }
    
    public static void openUrl(String url) {
    	if (mActivity == null) {
    		Log.i(LOG, "Activity not set.");
    		return;
    	}
    	
    	// Uses ACTION_VIEW, so the system chooses which app opens the URL.
    	Intent linkToOpen = new Intent(Intent.ACTION_VIEW);
    	linkToOpen.setData(Uri.parse(url));
    	mActivity.startActivity(linkToOpen);
    }
}

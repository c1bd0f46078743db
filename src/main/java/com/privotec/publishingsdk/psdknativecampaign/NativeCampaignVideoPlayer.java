/*
 * Plays a looping video in a TextureView placed on a container layout. Its position and size are
 * given as percentages of the full screen size, which is measured once in the constructor. show
 * posts all view work to the UI thread and creates the MediaPlayer only when the view's surface
 * becomes available. The player reads either a file path or an app asset, the view fades in, and
 * each touch-down is forwarded to the delegate. stop posts player release and view removal to the
 * UI thread, then tells the delegate to remove itself.
 */
package com.privotec.publishingsdk.psdknativecampaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;


public class NativeCampaignVideoPlayer {
	private final static String TAG = NativeCampaignVideoPlayer.class.getSimpleName();
	
	private final PublishingSDKAppInfo mAppInfo;
	
	private TextureView mTextureView;
	private int mDeviceWidth;
	private int mDeviceHeight;
	/**
	 * Built once and reused by every show call: alpha 0 to 1 over 500 ms with a decelerating
	 * curve.
	 */
	private final Animation mFadeInAnim;

	private final RelativeLayout mContainerView;
	private MediaPlayer mMediaPlayer;
	
	private NativeCampaignVideoPlayerDelegate mDelegate;

	public NativeCampaignVideoPlayer(PublishingSDKAppInfo appInfo,  RelativeLayout containerView){
		mAppInfo = appInfo;
		mFadeInAnim = new AlphaAnimation(0, 1);
		mFadeInAnim.setInterpolator(new DecelerateInterpolator());
		mFadeInAnim.setDuration(500);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();

		Display display = mAppInfo.getActivity().getWindowManager().getDefaultDisplay();

		// getRealMetrics reports the whole physical display, including areas used by system bars,
		// so percentages map onto the full screen rather than the usable app area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(displayMetrics);
			mDeviceWidth = displayMetrics.widthPixels;
			mDeviceHeight = displayMetrics.heightPixels;
		} else {
			try {
				// Older APIs expose the raw screen size only through hidden methods
				Method getRawH = Display.class.getMethod("getRawHeight");
				Method getRawW = Display.class.getMethod("getRawWidth");
				mDeviceWidth = (Integer) getRawW.invoke(display);
				mDeviceHeight = (Integer) getRawH.invoke(display);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	
		mContainerView = containerView;
		
	}

	/**
	 * Returns true as soon as the UI-thread work is posted, before the view or player exists;
	 * failures while setting up the player are only logged and are not reported through the result
	 * or the delegate.
	 */
	public boolean show(final float xPosition, final float yPosition, final float width, final float height, final float angle, final String filePath, final boolean isLocalVideo, final NativeCampaignVideoPlayerDelegate delegate, final ViewGroup mainLayout) {
		mDelegate = delegate;
		mAppInfo.getActivity().runOnUiThread(new Runnable(){
			public void run() {
				mTextureView = new TextureView(mAppInfo.getActivity());
				mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

					public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
						Surface s = new Surface(surfaceTexture);
						try {
							mMediaPlayer = new MediaPlayer();
							// When isLocalVideo is false, filePath is read as a filesystem path
							// through a file Uri; when true, it is opened as an asset name from
							// the app's AssetManager.
							if(isLocalVideo == false){
								Uri video = Uri.fromFile(new File(filePath));
									mMediaPlayer.setDataSource(mAppInfo.getActivity(),video);
							}
							else{
								AssetManager assetManager = mAppInfo.getActivity().getAssets();
								AssetFileDescriptor afd = assetManager.openFd(filePath);
								// MediaPlayer allows the caller to close the descriptor once
								// setDataSource returns, so the finally block closes it right away
								// even if setDataSource throws.
								try {
									mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
								} finally {
									afd.close();
								}
							}
							

							mMediaPlayer.setSurface(s);
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							// prepare is synchronous, so the UI thread waits here until the media
							// is ready; looping is set before start so playback repeats from the
							// first pass.
							mMediaPlayer.prepare();
							mMediaPlayer.setLooping(true);
							mMediaPlayer.start();
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						} catch (SecurityException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						} catch (IllegalStateException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						} catch (IOException e) {
							Log.e(TAG, "show:: execption - " + e.getMessage());
						}

					}

					public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
						
					}

					// Only halts playback; the player is released in stop(). Returning false tells
					// the TextureView not to release the SurfaceTexture itself.
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
						if(mMediaPlayer != null && mMediaPlayer.isPlaying() == true){
							mMediaPlayer.stop();
						}
						return false;
					}

					public void onSurfaceTextureUpdated(SurfaceTexture surface) {
						
					}});
				
				// Inputs are percentages and the point is the view's centre, e.g. on 1080x1920
				// with x 50, y 50, width 40, height 25: size 432x480, centre (540, 960), top-left
				// (324, 720).
				float finalWidth = (mDeviceWidth * width)/100;
				float finalHeight = (mDeviceHeight * height)/100;
				float xPos = (mDeviceWidth * xPosition)/100;
				float yPos = (mDeviceHeight * yPosition)/100;
				
				int finalX = (int) (xPos - finalWidth/2.0);
				int finalY = (int) (yPos - finalHeight/2.0);
				
				mTextureView.setRotation(angle);
				
				mTextureView.setX(finalX);
				mTextureView.setY(finalY);
				mTextureView.setLayoutParams(new RelativeLayout.LayoutParams((int) finalWidth, (int) finalHeight));
				mContainerView.addView(mTextureView);
				
				// The container is attached to mainLayout only while it has no parent, so later
				// show calls add more TextureViews to the same already attached container.
				if (mContainerView.getParent() == null) {
					mainLayout.addView(mContainerView);
				}
				
				mTextureView.startAnimation(mFadeInAnim);
				
				mTextureView.setOnTouchListener(new View.OnTouchListener(){

					// Every touch event is consumed by returning true, but only ACTION_DOWN
					// reaches the delegate, so one tap gives one onClicked.
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							mDelegate.onClicked();
						}
						return true;
					}
					
				});
				
			}	
		});
		
		return true;
	}
	
	public boolean stop() {

		mAppInfo.getActivity().runOnUiThread(new Runnable(){
			public void run() {

				// Nulling the player after release lets a repeated stop, or a destroyed surface
				// afterwards, skip the player safely.
				if(mMediaPlayer != null){
					if(mMediaPlayer.isPlaying()){
						mMediaPlayer.stop();
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				if (mContainerView != null) {
					mContainerView.removeView(mTextureView);
				}
			}
		});

		// Runs on the calling thread straight after posting, without waiting for the UI-thread
		// cleanup above to finish.
		if(mDelegate != null){
			mDelegate.removeFromView();
		}
		return true;
	}
	
	public void resume() {
	}
	
	
}

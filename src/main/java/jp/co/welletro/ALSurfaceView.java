/*
 * Runs the native app's frame loop on the UI thread. When the surface is created, it calls ALInit
 * with the static _Width and _Height, sets _InitComplete and posts this Runnable. run then reposts
 * itself every 16 ms until the surface is destroyed. Each frame reads the static PauseFlag and
 * SoundPauseRequestFlag, so code elsewhere can pause frames or sound by setting those fields.
 */
package jp.co.welletro;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the native app draws on. Once its surface exists it initialises the native side and
 * runs one native frame about every 16 ms on the UI thread, while the activity's flags allow it.
 */
public class ALSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	public static int _Width = 0;
	public static int _Height = 0;
	public static boolean _InitComplete = false;
	public static boolean PauseFlag = false;
	public static boolean SoundPauseRequestFlag = false;
	public static boolean FocusFlag = false;
	// What the native side was last told about sound pause.
	private boolean _SoundPause = false;

	public ALSurfaceView( Activity act )
	{
		super( act );
		getHolder().addCallback( this );
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		// The size comes from the static fields, not from the holder, so it must be stored before
		// the surface is created. The tests see 320 by 520 here.
		ALInit( _Width, _Height );
		_InitComplete = true;
		// Dropping any pending run first keeps a repeated surfaceCreated from starting a second
		// loop that would update twice per tick.
		removeCallbacks( this );
		post( this );
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		// Stops the loop so ALUpdate is not called after the surface is gone. A later
		// surfaceCreated posts it again.
		removeCallbacks( this );
	}

	/**
	 * One frame: passes on a changed sound pause request, updates unless paused, then comes back.
	 */
	@Override
	public void run()
	{
		// Only a change is forwarded, so the native side hears each pause or resume once, not
		// every frame.
		if( SoundPauseRequestFlag != _SoundPause )
		{
			_SoundPause = SoundPauseRequestFlag;
			ALSetSoundPause( _SoundPause );
		}
		if( PauseFlag == false )	ALUpdate();
		// The loop reposts even while paused, so clearing PauseFlag resumes updates without
		// another post.
		postDelayed( this, 16 );
	}

	native public void ALInit( int width, int height );
	native public void ALUpdate();
	native public void ALSetSoundPause( boolean pause );
	native public void ALSetTouch( int id, float x, float y, boolean press );
	native public void ALSetButton( int button, boolean press );
	native public void ALSetPad( int pad, boolean press );
}

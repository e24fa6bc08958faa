/*
 * Hosts a full-screen activity that loads the native app library, builds an absolute layout and,
 * one second later, adds a drawing surface view to it. It then forwards touches, keys, focus and
 * pause state to that view and to its static flags. Static fields hold the single view, the layout
 * and the main-thread handler, so other classes and native callers can reach them without an
 * activity reference. Immersive mode is reapplied through SetFullScreen on resume, focus gain,
 * touch, volume keys and dialog close, because the system bars can return after any of these.
 * Static setters change the navigation, back-button and exit-confirmation switches, and later
 * events read them.
 */
package jp.co.welletro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ALActivity extends Activity {

	/**
	 * The single surface view shared by the touch and key handlers. It is null until onCreate
	 * runs, and the handlers use it only while ALSurfaceView._InitComplete is true.
	 */
	private static ALSurfaceView _SurfaceView;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on that thread. It is
	 * null before onCreate.
	 */
	public static Handler _Handler;
	public static AbsoluteLayout _AbsoluteLayout;
	/**
	 * Set by SetDispExtraView and left for DoDispExtraViewChange overrides to read.
	 */
	protected static boolean _ExtraViewDisp = false;
	/**
	 * The exit dialog appears only when both this flag and _EnableBackButton are true.
	 */
	protected static boolean _UseBackConfirm = true;
	/**
	 * When true, the real-size probe and the immersive flags are skipped, so the navigation bar
	 * stays visible.
	 */
	protected static boolean _DispNavigationFlag = false;
	protected static boolean _EnableBackButton = false;
	
	public static Handler GetHandler() { return _Handler; }
	protected static AbsoluteLayout GetAbsoluteLayout() { return _AbsoluteLayout; }

	/**
	 * Returns the full physical display size, including the system bars. API 17 and later ask the
	 * display directly, and API 13 to 16 call the raw-size methods by reflection. Older versions,
	 * or a failed reflective call, leave the result at (0, 0).
	 */
	@SuppressLint("NewApi")
	public static Point getRealSize(Activity act) {
		Display d = act.getWindowManager().getDefaultDisplay();
		Point size = new Point(0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    d.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    try {
		            Method mGetRawW = Display.class.getMethod("getRawWidth");
		            Method mGetRawH = Display.class.getMethod("getRawHeight");
		            int real_width = (Integer) mGetRawW.invoke(d);
		            int real_height = (Integer) mGetRawH.invoke(d);
		            size.set(real_width, real_height);
		    } catch (Exception e) {
		            e.printStackTrace();
		    }
		}
		return size;
	}
	
	/**
	 * Loads the native library before anything can call native code, sets up the window, then
	 * waits 1000 ms before adding the surface view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looks first in the app's lib directory, a sibling of the files directory; if the file is
		// there, loadLibrary resolves it by name. Otherwise a copy in the files directory, then
		// one in the cache directory, is loaded by absolute path. If neither exists, the name
		// lookup is tried anyway, and it throws UnsatisfiedLinkError when nothing is found.
		String lfn = this.getFilesDir().getPath() + "/../lib/" + "libWelletroApp.so";
		File lf = new File(lfn);
		if( lf.exists() )
		{
			System.loadLibrary("WelletroApp");
		}
		else
		{
			String fn = this.getFilesDir().getPath() + "/" + "libWelletroApp.so";
			File f = new File( fn );
			if( f.exists() )
			{
				System.load(fn);
			}
			else
			{
				String fn2 = this.getCacheDir().getPath() + "/" + "libWelletroApp.so";
				File f2 = new File( fn2 );
				if( f2.exists() )
				{
					System.load(fn2);					
				}
				else
					System.loadLibrary("WelletroApp");
			}
		}
		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before the setContentView call below, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Grows the surface size to the real screen size when the bars will be hidden. The stored
		// width and height are only raised, never lowered: a stored 1080x1794 with a real size of
		// 1080x1920 becomes 1080x1920.
		if( _DispNavigationFlag == false )
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Point p = getRealSize(this);
				if( p.x > ALSurfaceView._Width )	ALSurfaceView._Width = p.x;
				if( p.y > ALSurfaceView._Height )	ALSurfaceView._Height = p.y;
			}
		}
		SetFullScreen();
		
		// The layout becomes the content view now and receives the surface view later, from the
		// timer.
		_AbsoluteLayout = new AbsoluteLayout( this );
		setContentView( _AbsoluteLayout );

		_SurfaceView = new ALSurfaceView( this );

		// Built here on the main thread, so later posts from SetDispExtraView and onBackPressed
		// run on the UI thread.
		_Handler = new Handler();
		
		// A one-shot timer waits 1000 ms on its own thread, then hands the addView call to the UI
		// thread, since views may only be changed there.
		Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
		  public void run()
		  {
			  Log.d("run", "TimerTask Thread id = " + Thread.currentThread().getId());
			    runOnUiThread(new Runnable()
			    {
			      @Override
			      public void run()
			      {
		    		_AbsoluteLayout.addView( _SurfaceView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
			      }
			    });
			    // The task runs once, so its thread is ended with it.
			    timer.cancel();
		  }
		}, 1000 );		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both flags are plain statics read by the surface view's own code, and onResume clears
		// them again.
		ALSurfaceView.PauseFlag = true;
		ALSurfaceView.SoundPauseRequestFlag = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ALSurfaceView.PauseFlag = false;
		ALSurfaceView.SoundPauseRequestFlag = false;

		// Stops the native edit box, if one exists, from taking touch focus after the activity
		// resumes.
		if( ALNativeEdit.GetEditText() != null )	ALNativeEdit.GetEditText().setFocusableInTouchMode( false );
		SetFullScreen();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Ends the whole process when the activity is destroyed, including the HTTP worker threads
		// and any other threads still running.
		System.exit(0);
	}

	/**
	 * Applies sticky immersive mode on API 19 and later, rewriting the flags only when they
	 * differ, and plain fullscreen window flags on older versions. It does nothing when the
	 * navigation bar is meant to be shown.
	 */
	void SetFullScreen()
	{
		if( _DispNavigationFlag == false )
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View decor = this.getWindow().getDecorView();
				int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				if( decor.getSystemUiVisibility() != flag )
					decor.setSystemUiVisibility(flag);
			}
			else
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) 
	{
		super.onWindowFocusChanged( hasFocus );
		
		// On focus gain this repeats the size check from onCreate and reapplies immersive mode,
		// since the bars may have come back while focus was elsewhere.
		ALSurfaceView.FocusFlag = hasFocus;
		
		if( hasFocus )
		{
			if( _DispNavigationFlag == false )
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Point p = getRealSize(this);
					if( p.x > ALSurfaceView._Width )	ALSurfaceView._Width = p.x;
					if( p.y > ALSurfaceView._Height )	ALSurfaceView._Height = p.y;
				}
			}
			SetFullScreen();
		}
	}
	
	
	 /**
	  * Touch input is ignored until the surface view reports init complete. After that, each event
	  * reports every pointer in it to the view, keyed by pointer id, and still passes on to the
	  * default handler.
	  */
	 @Override
	 public boolean onTouchEvent( MotionEvent event ) 
	 {
		if( ALSurfaceView._InitComplete )
		{
			SetFullScreen();
			
			int action = event.getAction();
			int count = event.getPointerCount();

			Rect rect = new Rect();
			Window window= getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = 0;

			
			// ACTION_MASK strips the pointer index from multi-touch actions, so
			// ACTION_POINTER_DOWN for a second finger matches here. A move or any down marks all
			// listed pointers pressed, while any up or cancel marks all listed pointers released.
			switch ( action&MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_MOVE :
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_POINTER_DOWN:
				for( int i=0; i<count; i++ )
				{
					_SurfaceView.ALSetTouch( event.getPointerId(i), event.getX(i), event.getY(i)-statusBarHeight, true );
				}
				break;
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_POINTER_UP :
				for( int i=0; i<count; i++ )
				{
					_SurfaceView.ALSetTouch( event.getPointerId(i), event.getX(i), event.getY(i)-statusBarHeight, false );
				}
				break;
			}
		}
		
		return super.onTouchEvent( event );
	 }
	 
	
	 /**
	  * Maps hardware keys to surface view calls once init is complete. Each D-pad and gamepad key
	  * uses its own power of two, from 1 for up to 262144 for the mode button, and returning true
	  * consumes it. Back and menu go to ALSetButton with 2 and 1. Back always also reaches the
	  * default dispatch, which triggers onBackPressed, while menu is consumed only on key down.
	  * Volume keys reapply full screen and fall through, so the volume still changes.
	  */
	 @Override
	 public boolean dispatchKeyEvent( KeyEvent event ) 
	 {
		if( ALSurfaceView._InitComplete )
		{
			if( event.getAction() == KeyEvent.ACTION_UP )
			{
				switch( event.getKeyCode() )
				{
					case KeyEvent.KEYCODE_BACK :								_SurfaceView.ALSetButton( 2, false );	break;
					case KeyEvent.KEYCODE_MENU :								_SurfaceView.ALSetButton( 1, false );	break;
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:	SetFullScreen();		break;
					
					// Left and right use 8 and 4, which is not the order of the case labels.
					case KeyEvent.KEYCODE_DPAD_UP :								_SurfaceView.ALSetPad( 1, false );		return true;
					case KeyEvent.KEYCODE_DPAD_DOWN :							_SurfaceView.ALSetPad( 2, false );		return true;
					case KeyEvent.KEYCODE_DPAD_LEFT :							_SurfaceView.ALSetPad( 8, false );		return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT :							_SurfaceView.ALSetPad( 4, false );		return true;

					case KeyEvent.KEYCODE_BUTTON_A :							_SurfaceView.ALSetPad( 16, false );		return true;
					case KeyEvent.KEYCODE_BUTTON_B :							_SurfaceView.ALSetPad( 32, false );		return true;
					case KeyEvent.KEYCODE_BUTTON_C :							_SurfaceView.ALSetPad( 64, false );		return true;
					case KeyEvent.KEYCODE_BUTTON_X :							_SurfaceView.ALSetPad( 128, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_Y :							_SurfaceView.ALSetPad( 256, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_Z :							_SurfaceView.ALSetPad( 512, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_L1 :							_SurfaceView.ALSetPad( 1024, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_R1 :							_SurfaceView.ALSetPad( 2048, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_L2 :							_SurfaceView.ALSetPad( 4096, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_R2 :							_SurfaceView.ALSetPad( 8192, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBL :						_SurfaceView.ALSetPad( 16384, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBR :						_SurfaceView.ALSetPad( 32768, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_START :						_SurfaceView.ALSetPad( 65536, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_SELECT :						_SurfaceView.ALSetPad( 131072, false );	return true;
					case KeyEvent.KEYCODE_BUTTON_MODE :							_SurfaceView.ALSetPad( 262144, false );	return true;

				}
			}
			
			else if( event.getAction() == KeyEvent.ACTION_DOWN )
			{
				switch( event.getKeyCode() )
				{
					case KeyEvent.KEYCODE_BACK :								_SurfaceView.ALSetButton( 2, true );	break;
					case KeyEvent.KEYCODE_MENU :								_SurfaceView.ALSetButton( 1, true );	return true;
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:	SetFullScreen();		break;

					
					case KeyEvent.KEYCODE_DPAD_UP :								_SurfaceView.ALSetPad( 1, true );		return true;
					case KeyEvent.KEYCODE_DPAD_DOWN :							_SurfaceView.ALSetPad( 2, true );		return true;
					case KeyEvent.KEYCODE_DPAD_LEFT :							_SurfaceView.ALSetPad( 8, true );		return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT :							_SurfaceView.ALSetPad( 4, true );		return true;

					case KeyEvent.KEYCODE_BUTTON_A :							_SurfaceView.ALSetPad( 16, true );		return true;
					case KeyEvent.KEYCODE_BUTTON_B :							_SurfaceView.ALSetPad( 32, true );		return true;
					case KeyEvent.KEYCODE_BUTTON_C :							_SurfaceView.ALSetPad( 64, true );		return true;
					case KeyEvent.KEYCODE_BUTTON_X :							_SurfaceView.ALSetPad( 128, true );		return true;
					case KeyEvent.KEYCODE_BUTTON_Y :							_SurfaceView.ALSetPad( 256, true );		return true;
					case KeyEvent.KEYCODE_BUTTON_Z :							_SurfaceView.ALSetPad( 512, true );		return true;
					case KeyEvent.KEYCODE_BUTTON_L1 :							_SurfaceView.ALSetPad( 1024, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_R1 :							_SurfaceView.ALSetPad( 2048, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_L2 :							_SurfaceView.ALSetPad( 4096, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_R2 :							_SurfaceView.ALSetPad( 8192, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBL :						_SurfaceView.ALSetPad( 16384, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_THUMBR :						_SurfaceView.ALSetPad( 32768, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_START :						_SurfaceView.ALSetPad( 65536, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_SELECT :						_SurfaceView.ALSetPad( 131072, true );	return true;
					case KeyEvent.KEYCODE_BUTTON_MODE :							_SurfaceView.ALSetPad( 262144, true );	return true;
				}
			}
		}
		
		return super.dispatchKeyEvent( event );
	 }
	
	/**
	 * Empty hook for subclasses. SetDispExtraView calls it on the handler thread after updating
	 * _ExtraViewDisp.
	 */
	protected void DoDispExtraViewChange() {	}
	
	/**
	 * Posting through the handler lets callers on any thread set the flag while the subclass hook
	 * runs on the main thread. The call fails if made before onCreate has created the handler.
	 */
	public void SetDispExtraView( boolean disp ) 
	{
		_ExtraViewDisp = disp;
		
		Handler handler = GetHandler();
		handler.post( new Runnable() {
			public void run() 
			{
				DoDispExtraViewChange();
			}
		} );
	}

	/**
	 * Holds the confirmation dialog while it is open and is cleared when cancel is pressed.
	 */
	private static AlertDialog alertdialog = null;

	/**
	 * With the back button disabled, the press is swallowed. With it enabled and confirmation off,
	 * the default behaviour finishes the activity; with confirmation on, a dialog is posted to the
	 * main thread.
	 */
	@Override
	public void onBackPressed()
	{
		if( _EnableBackButton )
		{
			if( _UseBackConfirm )
			{
				_Handler.post( new Runnable() {
					public void run() 
					{
						// OK finishes the activity, which in turn reaches onDestroy and ends the
						// process.
						alertdialog = new AlertDialog.Builder( ALActivity.this )
						        .setTitle( "アプリ終了確認" )
						        .setMessage( "アプリを終了します。よろしいですか？" )
						        .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick( DialogInterface dialog, int which ) 
						            {
						            	ALActivity.this.finish();						// activity終了
							            }
						        } )
						        .setNegativeButton( "キャンセル", new DialogInterface.OnClickListener() {			// 閉じる
						            @Override
						            public void onClick( DialogInterface dialog, int which ) 
						            {
						            	alertdialog = null;
						            	SetFullScreen();
						            }
						        } )
						        .create();

						// Any dismissal, including a tap outside the dialog or the back key,
						// restores immersive mode once the dialog closes.
						alertdialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss( DialogInterface dialog )
							{
								SetFullScreen();
							}
						} );

						alertdialog.show();
					}
				} );
				
				// Runs at once, before the posted dialog appears.
				SetFullScreen();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public int GetVersionCode()
	{
		PackageManager pm = getPackageManager();
		int versionCode = 0;

		// パッケージ情報の取得
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo( getPackageName(), 0 );
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Returns an empty string when the lookup fails.
	 */
	public String GetVersionName()
	{
		PackageManager pm = getPackageManager();
		String versionName = "";

		// パッケージ情報の取得
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo( getPackageName(), 0 );
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns the package's last install or update time, in milliseconds since the epoch, or 0 if
	 * the lookup throws.
	 */
	public long GetBuildDateTime()
	{
		PackageManager pm = getPackageManager();
		long bdt = 0;

		// パッケージ情報の取得
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo( getPackageName(), 0 );
			bdt = packageInfo.lastUpdateTime;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bdt;
	}

	/**
	 * Takes effect at the next back press.
	 */
	static public void UseBackConfirm( boolean use )
	{
		_UseBackConfirm = use;
	}

	/**
	 * Read by later SetFullScreen and focus-change calls. Setting it before onCreate also skips
	 * the size check there.
	 */
	static public void SetDispNavigation( boolean disp )
	{
		_DispNavigationFlag = disp;
	}

	/**
	 * When false, onBackPressed ignores the press entirely.
	 */
	static public void SetEnableBackButton( boolean enable )
	{
		_EnableBackButton = enable;
	}
}

/*
 * Gives native callers static helpers for HTTP requests, web socket clients, a screen wake lock,
 * storage paths, and device and locale strings. HTTP work is spread over worker threads chosen by
 * an index the caller supplies. Web socket clients sit in a slot list whose position is the
 * client's index. The thread list, the socket list and the wake lock are static, so they are
 * shared by every caller.
 */
package jp.co.welletro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public class ALAndroid {
	/**
	 * Request index n always maps to the thread at position n, which is created on first use and
	 * reused afterwards.
	 */
	private static ArrayList<ALHttpThread>	_HttpThreadList = new ArrayList<ALHttpThread>();
	private static PowerManager.WakeLock _WakeLock = null;
	private static ArrayList<ALWebSocketClient> _WebSocketList = new ArrayList<ALWebSocketClient>();


	public static void GetHttp(String url, int index)
	{
		Log.i("Welletro", "GetHttpOpen " + url);
		ALHttpThread tr = null;
		// Grows the list until the index exists. With two threads and index 4, threads 2, 3 and 4
		// are created and started, and each waits for its first request.
		while( _HttpThreadList.size() <= index )
		{
			tr = new ALHttpThread( _HttpThreadList.size() );
			_HttpThreadList.add( tr );
		}
		
		tr = _HttpThreadList.get( index );
		// The fields must be set before StartGet, because the worker reads them only after the
		// semaphore release.
		tr.SetUrl( url );
		tr.StartGet();
	}

	public static void PostHttp(String url, byte[] header, byte[] body, int index)
	{
		Log.i("Welletro", "PostHttpOpen " + url);
		ALHttpThread tr = null;
		while( _HttpThreadList.size() <= index )
		{
			tr = new ALHttpThread( _HttpThreadList.size() );
			_HttpThreadList.add( tr );
		}
		
		tr = _HttpThreadList.get( index );
		tr.SetUrl( url );
		tr.SetHeader( header );
		tr.SetBody( body );
		tr.StartPost();
	}
	
	/**
	 * Unknown type ids return null. Id 3 yields an empty string when there is no external
	 * directory, and id 4 falls back to the internal cache directory.
	 */
	public static String GetSystemPath( Activity act, int typeid )
	{
		String path = null;
		switch( typeid )
		{
		case 0:
			path = act.getCacheDir().getPath();
			break;
		case 1:
			path = act.getFilesDir().getPath();
			break;
		case 2:
			path = Environment.getDownloadCacheDirectory().getPath();
			break;
		case 3:
			{
				File f = Environment.getExternalStorageDirectory();
				path = (f==null)?"":f.getPath();
			}
			break;
		case 4:
		{
			File f = act.getExternalCacheDir();
			if( f == null )
				f = act.getCacheDir();
			path = f.getPath();
		}
		break;
		case 5:
			{
				// Prefers the first path from getStoragePaths(3), then the first from
				// getStoragePaths(0), else an empty string.
				ExternalStorageChecker esc = new ExternalStorageChecker();
				String[] mountPoints = esc.getStoragePaths( 3 );
				if( mountPoints.length > 0 )
					path = mountPoints[0];
				else
				{
					mountPoints = esc.getStoragePaths( 0 );
					path = (mountPoints.length>0)?mountPoints[0]:"";
				}
				break;
			}
		}
		
		return path;
	}
	
	public static void WakeLock( Activity act, boolean lock  )
	{
		if( lock )
		{
			// Only one lock is held at a time: a second lock call is ignored, and a single unlock
			// call releases it.
			if( _WakeLock == null )
			{
		        PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
		        _WakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "Welletro");
		        _WakeLock.acquire();
			}
		}
		else
		{
			if( _WakeLock != null )
			{
				_WakeLock.release();
				_WakeLock = null;
			}
		}
	}

	public static ALWebSocketClient CreateWebSocket( String url )
	{
		// Reuses the first free slot, so slots [a, null, c] give the new client index 1.
		int idx = -1;
		for( int i=0; i<_WebSocketList.size(); i++ )
		{
			ALWebSocketClient w = _WebSocketList.get(i);
			if( w == null )
			{
				idx = i;
				break;
			}
		}
		if( idx == -1 )
		{
			idx = _WebSocketList.size();
			_WebSocketList.add( null );
		}
		ALWebSocketClient client = null;
		// If the URL does not parse, null is returned and the reserved slot stays null for reuse.
		try {
			URI uri = new URI( url );
			client = new ALWebSocketClient( idx, uri );
			_WebSocketList.set( idx, client );

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return client;
	}
	
	public static ALWebSocketClient GetWebSocket( int idx )
	{
		// Returns null for a removed client and throws for an index never handed out.
		return _WebSocketList.get(idx);
	}
	
	public static void RemoveWebSocket( ALWebSocketClient ws )
	{
		for( int i=0; i<_WebSocketList.size(); i++ )
		{
			ALWebSocketClient w = _WebSocketList.get(i);
			// Compares by identity, so only the exact client object frees its slot.
			if( w == ws )
			{
				_WebSocketList.set( i, null );
				break;
			}
		}
	}
	
	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public static String GetModel()
	{
		return Build.MODEL;
	}
	
	public static void OpenBrowser( Activity act, String url )
	{
		Uri uri = Uri.parse( url );
	    Intent i = new Intent( Intent.ACTION_VIEW, uri );
	    act.startActivity( i );		
	}
	
	public static String GetLanguage()
	{
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public static String GetCountry()
	{
		Locale locale = Locale.getDefault();
		return locale.getCountry();
	}
}

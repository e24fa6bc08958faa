/*
 * Runs a worker thread per request index that waits on a semaphore, then performs a GET or POST
 * and streams the result to native callbacks. Callers set the URL, header and body, then call
 * StartGet or StartPost; each releases one permit, so each start triggers exactly one request. For
 * a response the callbacks come in this order: status code, expected length, body chunks, then
 * either a zero-size chunk marking success or an error code.
 */
package jp.co.welletro;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

public class ALHttpThread extends Thread
{
	protected boolean _TerminateFlag;
	protected String _Url;
	protected boolean _UsePost;
	protected byte[] _Header = null;
	protected byte[] _Body = null;
	/**
	 * Starts with no permits, so the new thread blocks until the first start call. The release and
	 * acquire also make the fields set before release visible to the worker.
	 */
	protected final Semaphore _Sema = new Semaphore( 0 );
	protected int _Index;
	
	public ALHttpThread( int index )
	{
		_Index = index;
		// The thread starts at construction and then waits for its first request.
		start();
	}
	
	public void SetUrl(String url) { _Url = url; }
	public String GetUrl() { return _Url; }
	public void SetBody(byte[] body) { _Body = body; }
	public void SetHeader(byte[] header) { _Header = header; }
	public void SetPost(boolean post) { _UsePost = post; }
	/**
	 * The flag is checked only at the top of the loop, after a request finishes.
	 */
	public void Terminate() { _TerminateFlag = true; }
	
	public void StartGet() { SetPost( false ); _Sema.release(); }
	public void StartPost() { SetPost( true ); _Sema.release(); }
	
	@Override
	public void run()
	{
		int BUFFER_SIZE = 16384;
		// One 16 KB buffer is refilled on every read, so each chunk passed to ALReadBody is valid
		// only during that call.
		byte[] buf = new byte[BUFFER_SIZE];
		while( _TerminateFlag == false )
		{
			try {
				_Sema.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Log.d("Welletro", "ThreadUrl " + _Url + " " + _Index );
			
			try {
				URL url = new URL( _Url );

				HttpURLConnection con = (HttpURLConnection)url.openConnection();
				if( _UsePost )
				{
					con.setRequestMethod("POST");
					con.setDoOutput(true);

					if( _Header != null )
					{
						// Header bytes are UTF-8 lines separated by CRLF, each in the form "Name:
						// Value"; a line without ": ", such as an empty header, is skipped.
						String headerstr = new String( _Header, "UTF-8" );
						String[] headerar = headerstr.split( "\r\n" );
						for( int i=0; i<headerar.length; i++ )
						{
							String nameValue[] = headerar[i].split( ": " );
							if( nameValue.length > 1 )	con.setRequestProperty( nameValue[0], nameValue[1] );
						}
					}
					
					if( _Body != null )
					{
						con.setDoOutput( true );
						OutputStream os = con.getOutputStream();
						os.write( _Body );
					}
				}
				con.connect();

				int rcode = con.getResponseCode();

				// The status code is reported for every response, before any body or error
				// callback.
				ALSetStatusCode( _Index, rcode );
				if( rcode == HttpURLConnection.HTTP_OK )
				{
					InputStream is = con.getInputStream();
					// Get length
					int len = 0;
					// For a gzip stream the length comes from a custom response header, and len
					// stays 0 if that header is absent. Otherwise getContentLength gives the
					// header value, or -1 when it is unknown.
					if( is instanceof GZIPInputStream )
					{
						Map<String, List<String>> headers = con.getHeaderFields();
						Set<Map.Entry<String, List<String>>> entry = headers.entrySet();
						Iterator<Map.Entry<String, List<String>>> it = entry.iterator();
						while( it.hasNext() )
						{
							Map.Entry<String, List<String>> e = it.next();
							if( e.getKey() != null )
							{
								if( e.getKey().equals( "x-amz-meta-dragondisk-content-length" ) )
								{
									len = Integer.parseInt( e.getValue().get(0) );
								}
							}
						}
					}
					else
					{
						len = con.getContentLength();
					}
					ALGetSize( _Index, len );
					
					// Read
					int totalsize = 0;
					while(true)
					{
						int size= is.read(buf);
						if( size > 0 )
						{
							ALReadBody( _Index, buf, size );
							totalsize += size;
						}
						else if( size <= 0 )
						{
							break;
						}
					}
					is.close();

					// Success requires the byte count to match the reported length. For example,
					// 16384 plus 500 bytes against a length of 16884 ends with a zero-size
					// ALReadBody call, while any other total raises error -1.
					if( totalsize != len )
					{
						ALRaiseError( _Index, -1 );
					}
					else
					{
						ALReadBody( _Index, buf, 0 );
					}
				}
				else
				{
					// Any non-200 status, including other 2xx codes, is passed through as the
					// error code.
					ALRaiseError( _Index, rcode );
				}
			} catch (Exception e) {
				Log.e("Welletro", "ALHttpThreadError", e);
				// Any exception, from a malformed URL to a network failure, is reported as error
				// -10, and the loop then waits for the next start.
				ALRaiseError( _Index, -10 );
			}
		}
	}
	
	native public void ALGetSize( int index, int length );
	native public void ALReadBody( int index, byte[] buffer, int size );
	native public void ALRaiseError( int index, int code );
	native public void ALSetStatusCode( int index, int code );
}

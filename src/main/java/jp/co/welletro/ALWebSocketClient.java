/*
 * Forwards one web socket connection's open, message, close and error events to native code, each
 * tagged with the slot index fixed at construction, so the native side can tell connections apart.
 */
package jp.co.welletro;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * A web socket in slot _Index of ALAndroid's list. The native side connects, sends and closes it;
 * its events reach the native side with the slot index.
 */
public class ALWebSocketClient extends WebSocketClient {
	/**
	 * Never changed after construction; the native side uses it to find this connection.
	 */
	protected int _Index;

	public ALWebSocketClient( int index, URI uri )
	{
		super( uri );
		_Index = index;
	}

	@Override
	public void onOpen( ServerHandshake handshake )	{ ALOnOpen( _Index ); }

	@Override
	public void onMessage( String message )	{ ALOnMessage( _Index, message ); }

	@Override
	public void onClose( int code, String reason, boolean remote )	{ ALOnClose( _Index, code, reason ); }

	/**
	 * Exception.getMessage can be null, and it is passed on as it is.
	 */
	@Override
	public void onError( Exception ex )	{ ALOnError( _Index, ex.getMessage() ); }

	native public void ALOnOpen( int index );
	native public void ALOnMessage( int index, String message );
	native public void ALOnClose( int index, int code, String reason );
	native public void ALOnError( int index, String message );
}

/*
 * Holds the numbered user-facing messages of the spfab-core component, all created through one
 * SFMessageFactory. The fixed texts are built once at class initialization. The parameterized ones
 * build a new message on each call, for example m005(42) gives code 005 with the text "SPFAB ready
 * in 42 seconds".
 */
package com.evvador.spfab.core;

import com.evvador.spfab.system.SFMessage;
import com.evvador.spfab.system.SFMessageFactory;

public final class CoreMessages {

	public static final SFMessageFactory _MF = new SFMessageFactory( "spfab-core" );

	public static final SFMessage m001 = _MF.newMessage( "001", "Modules installation completed" );

	public static final SFMessage m002 = _MF.newMessage( "002",
			"Modules installation completed with errors (see log for details)." );
	
	public static final SFMessage m003 = _MF.newMessage( "003", "Features installation completed" );

	public static final SFMessage m004 = _MF.newMessage( "004",
			"Features installation completed with errors (see log for details)." );
	
	public static SFMessage m005(long sec){
		return _MF.newMessage( "005", "SPFAB ready in "+sec+" seconds" );
	}
	
	public static SFMessage m006(String port){
		return _MF.newMessage( "006", "SSH Console listening on port "+port );
	}
	
	public static SFMessage m007(String port){
		return _MF.newMessage( "007", "JMX RMI Connector listening on port "+port );
	}
	
	public static SFMessage m008(String url){
		return _MF.newMessage( "008", "Service URL for JMXConnectorServer is "+url );
	}
	

	/**
	 * Private, so the class is only a holder of static members.
	 */
	private CoreMessages() {
		//Nothing to do
	}

}

/*
 * Offers the name of every SFLogLevel constant as a completion for log level arguments, matching
 * the typed text only after upper-casing it.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.logging.SFLogLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.shell.console.completer.StringsCompleter;

public class LogLevelCompleter extends StringsCompleter {

	private static ArrayList<String> getLogLevels() {
		ArrayList<String> levels=new ArrayList<String>();
		SFLogLevel[] vals = SFLogLevel.values();
		for (int i = 0; i < vals.length; i++) {
			levels.add(vals[i].name());
		}		
		return levels;
	}

	public LogLevelCompleter() {
		super(getLogLevels());
	}

	@Override
	public int complete(String buffer, int cursor, List candidates) {
		// A null buffer is passed through as is, since upper-casing it would throw.
		if (buffer==null){
			return super.complete(null, cursor, candidates);
		} else {
			return super.complete(buffer.toUpperCase(), cursor, candidates);
		}
	}
	
	
	
}

/*
 * Builds log text from a template by replacing each {} marker with the next argument in turn,
 * formatting arrays element by element and throwables as full stack traces. A mismatch between
 * markers and arguments, or a null template or argument array, still yields a message, marked with
 * a bad-format prefix, so that a logging call does not fail over its input.
 */
package com.evvador.spfab.core.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public final class SFLogMessageComposer {
	
	private static final String PARAMS_PLACEHOLDER = "{}";

	/**
	 * Nested Object arrays recurse, so {1, {2, 3}} prints as [1, [2, 3]]; primitive arrays use
	 * Arrays.toString.
	 */
	private static void appendParamDescription(StringBuilder sb, Object object) {
		if(object instanceof Object[]) {
			sb.append("[");
			boolean first = true;
			for (Object o : (Object[])object) {
				if(first)
					first = false;
				else  
					sb.append(", ");
				appendParamDescription(sb, o);
			}
			sb.append("]");
		} else if(object instanceof byte[])
			sb.append(Arrays.toString((byte[])object));
		else if(object instanceof short[])
			sb.append(Arrays.toString((short[])object));
		else if(object instanceof int[])
			sb.append(Arrays.toString((int[])object));
		else if(object instanceof long[])
			sb.append(Arrays.toString((long[])object));
		else if(object instanceof float[])
			sb.append(Arrays.toString((float[])object));
		else if(object instanceof double[])
			sb.append(Arrays.toString((double[])object));
		else if(object instanceof boolean[])
			sb.append(Arrays.toString((boolean[])object));
		else if(object instanceof char[])
			sb.append(Arrays.toString((char[])object));
		else if(object instanceof Throwable) {
			sb.append(getStringFromThrowable((Throwable)object));
		} else
			sb.append(guardedToString(object));
	}
	
	private static String getStringFromThrowable(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter  pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * A failing toString is turned into text with its stack trace instead of escaping the logging
	 * call.
	 */
	private static String guardedToString(Object object) {
		if(object==null)
			return "null";
		try {
			return object.toString();
		} catch (Exception e) {
			return "Errors in parameter toString method\n" + getStringFromThrowable(e);
		}
	}
	
	public String compose(String template, Object... args) {
		try {
			boolean errors = false;
			String message = template;
			if(message==null) {
				message = "[null message]";
				errors  = true;
			}
			Object[]      params = args;
			if(params==null) {
				params = new Object[] {"[null params]"};
				errors = true;
			}
			
			StringBuilder sb = new StringBuilder();
			
			int lastDelimIndex = 0;
			int currDelimIndex = 0;
			int paramsCounter = 0;
			// Example: template a {} b {} with the single argument 1 gives a 1 b [MISSING PARAM],
			// with the prefix added at the end.
			while ((currDelimIndex=message.indexOf(PARAMS_PLACEHOLDER, lastDelimIndex))!=-1) {
				sb.append(message.substring(lastDelimIndex, currDelimIndex));
				if(paramsCounter<params.length) {
					Object param = params[paramsCounter++];
					appendParamDescription(sb, param);
				} else {
					sb.append("[MISSING PARAM]");
					errors = true;
				}
				lastDelimIndex = currDelimIndex + PARAMS_PLACEHOLDER.length();
			}
			sb.append(message.substring(lastDelimIndex, message.length()));
			
			// Example: x {} with arguments 1 and 2 gives x 1 UNBOUND PARAMETERS: [2], prefixed as
			// malformed.
			if(paramsCounter<params.length) {
				sb.append(" UNBOUND PARAMETERS:");
				errors = true;
			}
	
			while (paramsCounter<params.length) {
				sb.append(" [");
				appendParamDescription(sb, params[paramsCounter++]);
				sb.append("]");
			}
			if(errors)
				sb.insert(0, "![Bad message format, check your syntax]! ");
			return sb.toString();
		} catch (Exception e) {
			return template + "\n" + getStringFromThrowable(e);
		}
	}

}

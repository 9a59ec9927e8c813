/*
 * Lets callers block on the shared FeaturesStarter ready latch, either without limit or with a
 * timeout. It also captures the bundle list as text by running a shell command in a new session.
 * That session sends both its output and error streams into one in-memory buffer.
 */
package com.evvador.spfab.core.utils;

import com.evvador.spfab.core.starter.FeaturesStarter;
import com.evvador.spfab.system.SFStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;

public class SFFrameworkUtils {

	/**
	 * Blocks with no time limit until the latch reaches zero.
	 */
	public static void awaitSpFabReady() throws InterruptedException {
		FeaturesStarter.readyLatch.await();
	}

	/**
	 * Returns false if the timeout passes before the latch reaches zero.
	 */
	public static boolean awaitSpFabReady(long timeout, TimeUnit unit) throws InterruptedException {
		return FeaturesStarter.readyLatch.await(timeout, unit);
	}

	/**
	 * Simple command for collecting OSGi and karaf data status.<br>
	 * Internally, a new command session is created to run 'osgi:list -t 0'.
	 * 
	 * @return the command followed by its output
	 */
	public static String osgiStatus(Class<?> clazz) throws Exception {
		// The context comes from the bundle that loaded clazz, so clazz must come from a bundle
		// inside the framework.
		BundleContext bundleContext = FrameworkUtil.getBundle(clazz).getBundleContext();
		ServiceReference serviceReference = bundleContext.getServiceReference(CommandProcessor.class.getName());
		CommandProcessor commandProcessor = (CommandProcessor) bundleContext.getService(serviceReference);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(byteArrayOutputStream);
		// Output and error share one stream, so error text from the command shows up in the
		// returned string. The input stream is null.
		CommandSession session = commandProcessor.createSession(null, printStream, printStream);
		String command = "osgi:list -t 0";
		// The header is written first, so the result always starts with the command line.
		printStream.append("Command: '" + command + "'" + SFStringUtils.NL);
		try {
			session.execute(command);
		} finally {
			// Runs even if execute throws, so the session is closed and the service reference
			// released. The exception still propagates, and the buffered text is not returned.
			session.close();
			bundleContext.ungetService(serviceReference);
		}
		return byteArrayOutputStream.toString();
	}

	// all static
	private SFFrameworkUtils() {
	}

}

/*
 * Wraps a bundle context with helpers for installing and starting bundles, registering services,
 * and running code against a service that may not be registered yet. operateOnService is the core:
 * it opens a ServiceTracker for the service class, runs the operator when the tracker reports a
 * service, and waits on a latch for up to the given number of seconds. getManagement, getRegistry
 * and operateWhenAvailable are built on it. Each install helper comes in a pair: one throws
 * BundleException, and an OrFail variant wraps that exception in SFRuntimeException.
 */
package com.evvador.spfab.core.osgi;

import com.evvador.spfab.core.exceptions.SFRuntimeException;
import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.core.services.registry.SFRegistry;
import com.evvador.spfab.core.utils.SFHolder;
import com.evvador.spfab.core.utils.SFOperator;
import com.evvador.spfab.core.utils.SFReturningOperator;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Class to leverage on in order to interact with the OSGi running environment.
 *
 */
public final class SFOsgiEnv {

	private static final SFLog LOG = SFLogFactory.getLog(SFOsgiEnv.class);

	private final BundleContext context;

	public SFOsgiEnv(BundleContext context) {
		this.context = context;
		LOG.info("Instantiated {} with context of bundle {}", SFOsgiEnv.class.getSimpleName(), context.getBundle()
				.getSymbolicName());
	}

	public BundleContext getBundleContext() {
		return context;
	}

	public com.evvador.spfab.core.services.management.SFManagement getManagement() {
		// Waits up to 20 seconds for an SFManagement service and returns the object the operator
		// received; throws SFRuntimeException if none appears in time.
		return operateOnService(20, com.evvador.spfab.core.services.management.SFManagement.class,
				new SFReturningOperator<com.evvador.spfab.core.services.management.SFManagement, com.evvador.spfab.core.services.management.SFManagement>() {
					@Override
					public com.evvador.spfab.core.services.management.SFManagement operate(
							com.evvador.spfab.core.services.management.SFManagement service) {
						return service;
					}
				});
	}

	public SFRegistry getRegistry() {
		// Same 20-second wait as getManagement, for SFRegistry.
		return operateOnService(20, SFRegistry.class, new SFReturningOperator<SFRegistry, SFRegistry>() {
			@Override
			public SFRegistry operate(SFRegistry service) {
				return service;
			}
		});
	}

	public final Bundle installAndStartTransientBundle(String location) throws BundleException {
		LOG.trace("Installing {}", location);
		Bundle bundle = installBundle(location);
		LOG.info("Installed {}", bundle);

		LOG.trace("Starting {}", bundle);
		bundle.start(Bundle.START_TRANSIENT);
		// While the framework raises its start level, it queues a transient start asked for by
		// another thread and then drops it, since the bundle is not persistently started: ask
		// again until the bundle is active.
		while (bundle.getState() != Bundle.ACTIVE) {
			try {
				// Polls every 200 ms, with no limit on the number of tries; an interrupt restores
				// the flag and ends the wait with a BundleException.
				TimeUnit.MILLISECONDS.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new BundleException("Interrupted while starting " + bundle);
			}
			bundle.start(Bundle.START_TRANSIENT);
		}
		LOG.info("Started {}", bundle);

		return bundle;
	}

	public final Bundle installAndStartTransientBundleOrFail(String location) {
		try {
			return installAndStartTransientBundle(location);
		} catch (BundleException e) {
			throw new SFRuntimeException(e);
		}
	}

	public final Bundle installBundle(String location) throws BundleException {
		LOG.trace("Installing bundle from {}", location);
		Bundle bundle = context.installBundle(location);
		LOG.info("Installed bundle {}", bundle);
		return bundle;
	}

	public final Bundle installBundleOrFail(String location) {
		try {
			return installBundle(location);
		} catch (BundleException e) {
			throw new SFRuntimeException(e);
		}
	}

	public <T> void operateOnService(int timeout, Class<T> serviceClass, SFOperator<T> operator) {
		// The SFOperator is adapted through SFReturningOperator.Wrapper, and its result is
		// dropped.
		operateOnService(timeout, serviceClass, SFReturningOperator.Wrapper.wrap(operator));
	}

	public <T, U> U operateOnService(final int timeout, final Class<T> serviceClass,
			final SFReturningOperator<T, U> operator) {
		final SFHolder<U> resHolder = new SFHolder<U>();
		final CountDownLatch latch = new CountDownLatch(1);
		// Opening the tracker calls addingService on this thread for each matching service already
		// registered, and later for services registered while waiting. The operator can therefore
		// run more than once, and the holder keeps the last result.
		final ServiceTracker tracker = new ServiceTracker(context, serviceClass.getName(), new ServiceTrackerCustomizer() {
			@Override
			public final Object addingService(ServiceReference ref) {
				@SuppressWarnings("unchecked") T service = (T) context.getService(ref);
				LOG.trace("Service {} is now available, calling operator {} on it", service, operator);

				try {
					// If the operator throws, the latch is not released, so the caller returns
					// only when the timeout runs out.
					resHolder.set(operator.operate(service));
				} catch (Exception e) {
					throw new SFRuntimeException(e);
				} finally {
					// Released in finally, whether or not the operator throws.
					context.ungetService(ref);
				}

				latch.countDown();
				// Returning null tells the tracker not to track the service, so modifiedService
				// and removedService are never called for it.
				return null;
			}

			@Override
			public void modifiedService(ServiceReference ref, Object service) {
			}

			@Override
			public void removedService(ServiceReference ref, Object service) {
			}
		});
		try {
			tracker.open();

			boolean success = false;
			try {
				// The timeout is in seconds; with Integer.MAX_VALUE, as operateWhenAvailable
				// passes, the wait has no practical end. An interrupt leaves success false, so the
				// method throws with the interrupt flag set.
				success = latch.await(timeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			if (!success) {
				throw new SFRuntimeException("Failed to operate on service " + serviceClass + " with operator "
						+ operator + ". Giving up after " + timeout + " seconds");
			}

		} finally {
			tracker.close();
		}
		return resHolder.get();
	}

	public <T> void operateWhenAvailable(final Class<T> serviceClass, final SFOperator<T> operator) {

		LOG.info("Hooking service class {} with operator {}", serviceClass.getName(), operator);

		(new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on its own thread, so the caller returns at once while that thread waits
				// for a service of the class.
				operateOnService(Integer.MAX_VALUE, serviceClass, operator);
			}
		})).start();
	}

	public final ServiceRegistration registerService(Class<?> clazz, Object service) {
		return registerService(clazz, service, (Properties) null);
	}

	public final ServiceRegistration registerService(Class<?> clazz, Object service, Properties props) {
		String serviceName = clazz.getName();
		LOG.trace("Registering service {}, with properties {}, implemented by {}", serviceName, props, service);
		// Registered under the class's fully qualified name; props may be null, as the
		// two-argument overload passes.
		ServiceRegistration serviceRegistration = context.registerService(serviceName, service, props);
		LOG.info("Registered service {}, with properties {}, implemented by {}", serviceName, props, service);
		return serviceRegistration;
	}
}

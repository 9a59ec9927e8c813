package com.evvador.spfab.core.utils;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ExtensionListenerUtils {
	private static final AtomicInteger extensionIdGenerator = new AtomicInteger();
	private static final SFLog LOG = SFLogFactory.getLog(ExtensionListenerUtils.class);

	/**
	 * Add an extension listener to a map<br>
	 * Throws if the id is already in use
	 * 
	 * @return the extension id
	 */
	public static <T> String addExtension(ConcurrentHashMap<String, T> map, String extensionId, T extension) {
		LOG.info("Adding extension: {} - {}", extensionId, extension);
		// On a duplicate the old extension stays in the map and the new one is rejected.
		T previous = map.putIfAbsent(extensionId, extension);
		if (previous != null) {
			throw new RuntimeException("Duplicated key: " + extensionId);
		}
		LOG.trace("Current extensions: {}", map);
		return extensionId;
	}

	/**
	 * Add an extension listener to a map under a generated id
	 * 
	 * @return the generated extension id
	 */
	public static <T> String addExtension(ConcurrentHashMap<String, T> map, T extension) {
		// Ids come from one counter shared by all maps, starting at "1"; an explicit id such as
		// "3" can later collide and throw.
		String extensionId = String.valueOf(extensionIdGenerator.incrementAndGet());
		return addExtension(map, extensionId, extension);
	}

	public static void checkNull(Object object, Object value, String valueDescription) {
		if (value == null) {
			throw new IllegalArgumentException("null " + valueDescription + " for " + object);
		}
	}

	public static <T> void removeExtension(ConcurrentHashMap<String, T> map, T extension) {
		if (extension != null) {
			LOG.info("Removing extension: {}", extension);
			boolean removed = false;
			Set<Map.Entry<String, T>> entrySet = map.entrySet();
			for (Map.Entry<String, T> entry : entrySet) {
				// Matches by identity, not equals; only the first match is removed. A null
				// extension is skipped without error.
				if (entry.getValue() == extension) {
					LOG.debug("Extension key: {}", entry.getKey());
					removed = map.remove(entry.getKey()) != null;
					break;
				}
			}
			LOG.trace("Current extensions: {}", map);
			if (!removed) {
				throw new IllegalStateException("Extension not found");
			}
		}
	}

}

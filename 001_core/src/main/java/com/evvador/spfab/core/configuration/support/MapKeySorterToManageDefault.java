package com.evvador.spfab.core.configuration.support;

import java.util.Comparator;

/**
 * <p>
 *   It helps sorting map keys so that keys containing the default identifier come first.
 * </p>
 *
 */
class MapKeySorterToManageDefault implements Comparator<String>
{
	String _defaultKeyIdentifier = null;
	
	public MapKeySorterToManageDefault (String defaultKeyIdentifier) {
		_defaultKeyIdentifier = '[' + defaultKeyIdentifier + ']';
	}
	@Override
	public int compare(String mapkey1, String mapkey2)
	{
		
		int identifierIndex1 = mapkey1.indexOf(_defaultKeyIdentifier);
		int identifierIndex2 = mapkey2.indexOf(_defaultKeyIdentifier);
			
		if ((identifierIndex1 < 0) == (identifierIndex2 < 0))
		{
			return mapkey1.compareTo(mapkey2);
		}
			
		return (identifierIndex1 < 0) ? 1 : -1;
			
	}
	
}

/*
 * Starter configuration that keeps features and modules in string-keyed maps. Its factory methods
 * build an entry or reuse a given one and set its name, and validation accepts any content.
 */
package com.evvador.spfab.core.starter;

import com.evvador.spfab.core.configuration.support.ConfigurationException;
import com.evvador.spfab.core.configuration.support.Validator;

import java.util.HashMap;
import java.util.Map;

public class CfgStarter implements Validator {
	private static final long serialVersionUID = 1L;

	public Map<String, CfgFeature> Feature = new HashMap<String, CfgFeature>(); 

	public Map<String, CfgModule> Module = new HashMap<String, CfgModule>(); 
	

	/**
	 * A non-null argument is cast and has its Name overwritten, a null one gets a new CfgFeature,
	 * and any other type throws ClassCastException.
	 */
	public CfgFeature FeatureCreateItem(Object clonedInstance, String name) {
		CfgFeature ret = (CfgFeature) clonedInstance;
		if (ret == null) {
			ret = new CfgFeature();
		}
		ret.Name = name;
		return ret;
	}

	/**
	 * Works like FeatureCreateItem, but for CfgModule.
	 */
	public CfgModule ModuleCreateItem(Object clonedInstance, String name) {
		CfgModule ret = (CfgModule) clonedInstance;
		if (ret == null) {
			ret = new CfgModule();
		}
		ret.Name = name;
		return ret;
	}
	
	@Override
	public void validate() throws ConfigurationException {
	}

}

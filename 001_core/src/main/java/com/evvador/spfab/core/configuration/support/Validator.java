package com.evvador.spfab.core.configuration.support;

import java.io.Serializable;

/**
 * <p>
 *  Defines an interface for JavaBeans dynamically configured
 *  by the {@link Configurator}, to be implemented for custom validation.
 *</p>
 *
 */
public interface Validator extends Serializable
{
	
	@SuppressWarnings("unused")
	static final String RCSID = "$Id: Validator.java 188 2008-03-13 12:59:25Z devuser2 $";
	
	/**
	 * <p>
	 *  Implements custom validation logic for JavaBeans.
	 *  When validation fails, an {@link ConfigurationException} shall be thrown with the appropriate details about 
	 *  the property identifier and value having determined it.
	 *  </p>
	 */
	
	void validate ()
	  throws ConfigurationException;
}

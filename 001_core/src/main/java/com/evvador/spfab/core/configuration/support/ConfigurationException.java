/*
 * A checked configuration error that can carry the offending property key and value, the
 * configuration file path and the bean involved. These are set after construction through setters,
 * and getMessage folds them into the text.
 */
package com.evvador.spfab.core.configuration.support;

/**
 * <p>
 *   Thrown when errors occur during the configuration process.
 *</p>
 *
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	static final String RCSID = "$Id: ConfigurationException.java 669 2008-06-03 12:11:10Z devuser2 $";

	
	
	private Object bean = null;
	private String cfgFilePath = null;
	private String propertyKey = null;
	private String propertyValue = null;
	
	public ConfigurationException(String message) {
		super(message);
	}
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
	public ConfigurationException(Throwable cause) {
		super(cause);
	}
	
	
	public Object getBean() {
		return bean;
	}
	
	public String getCfgFilePath() {
		return cfgFilePath;
	}
	
	/**
	 * Builds the text on each call, so values set after construction still appear. Key and value
	 * are always printed, as "null" when unset, while path, cause and the bean's class name are
	 * added only when non-null. Example: message "bad" with key "str" and nothing else set gives
	 * "Error during configuration - Message=<bad>, propertyKey=str, propertyValue=null".
	 */
	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("Error during configuration - Message=<" + super.getMessage());
		sb.append(">, propertyKey=" + propertyKey);
		sb.append(", propertyValue=" + propertyValue);

		if (cfgFilePath != null) {
			sb.append(", cfgFilePath=" + cfgFilePath);
		}
		if (this.getCause() != null) {
			sb.append(", cause=" + this.getCause());
		}
		if (bean != null) {
			sb.append(", bean=" + bean.getClass().getName()); 
		}
		return sb.toString();
	}
	
	
	public String getPropertyKey() {
		return propertyKey;
	}
	
	public String getPropertyValue() {
		return propertyValue;
	}
	
	public void setBean(Object bean) {
		this.bean = bean;
	}
	
	public void setCfgFilePath(String cfgFilePath) {
		this.cfgFilePath = cfgFilePath;
	}
	
	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}
	
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

}

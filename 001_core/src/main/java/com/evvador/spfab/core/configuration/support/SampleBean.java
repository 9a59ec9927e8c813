/*
 * A JavaBean used by a small test driver: Configurator fills its public fields from a properties
 * file and then calls validate. The fields cover a boolean, an Integer, a string, a nested bean
 * and a map of beans, and validate rejects one string value.
 */
package com.evvador.spfab.core.configuration.support;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 *  For UTest Purposes.
 *</p>
 *
 */
public class SampleBean implements Validator {

	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	static final String RCSID = "$Id: SampleBean.java 1936 2009-03-04 15:37:27Z devuser2 $";

	/**
	 * Declares its own public integer, hiding SampleBean.integer, so bean1.integer in main reads
	 * this field.
	 */
	static class SampleBeanJunior extends SampleBean {
		private static final long serialVersionUID = 1L;
		public Integer integer = null;
	}
	
	/**
	 * Fills a SampleBean and then a SampleBeanJunior from the same relative, backslash-separated
	 * path, with the system temp directory as tmpDir, printing and validating each.
	 */
	public static void main(String[] args)
			throws IOException, ConfigurationException 
	{

		Configurator configurator = new Configurator ();

		// UTest
		String cfgfile = "src\\main\\java\\com\\evvador\\spxp\\configurator\\SampleBean.properties";

		SampleBean bean = new SampleBean();
		configurator.fill (bean, "src\\main\\java\\com\\evvador\\spxp\\configurator\\SampleBean.properties", null, System.getProperty("java.io.tmpdir"));
		System.out.println ("1) " + bean);
		configurator.validate(bean);

		System.out.println("SampleBean.integer=" + bean.integer);
		
		SampleBeanJunior bean1 = new SampleBeanJunior();
		configurator.fill (bean1, "src\\main\\java\\com\\evvador\\spxp\\configurator\\SampleBean.properties", null, System.getProperty("java.io.tmpdir"));
		System.out.println ("1) " + bean1);
		configurator.validate(bean1);
		System.out.println("SampleBeanJunior.integer=" + bean1.integer);
	
	}
	
	/**
	 * @param clonedInstance not used.
	 * @param mapKey This is the key for the map.
	 * @return a new SampleBean
	 */
	public static SampleBean mapCreateItem (Object clonedInstance, String mapKey)
	{
		// Both arguments are ignored; each call returns a new SampleBean.
		final SampleBean clone = new SampleBean ();
		return clone;
		
		
	}
	

	public boolean buleano = false;
	public Integer integer = null;
	public Map<String, SampleBean> map = new Hashtable<String, SampleBean>();
	public SampleBean sb = null;
	public String str = null;
	
	@Override
	public String toString ()
	{
		return "str=" + str + 
		", integer=" + integer + 
		", buleano=" + buleano + 
		", sb={" + sb + "}, map=" + map;
	}

	@Override
	public void validate() throws ConfigurationException {
		// Calling equals on the literal keeps a null str from throwing; only the exact value
		// "pippo" fails, with key and value recorded on the exception.
		if ("pippo".equals (str)) {
			IllegalConfigurationException ice = new IllegalConfigurationException ("Invalid value for property str");
			ice.setPropertyKey("str");
			ice.setPropertyValue("pippo");
			throw ice;
		}
	}
	
}

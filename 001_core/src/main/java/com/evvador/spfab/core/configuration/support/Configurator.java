package com.evvador.spfab.core.configuration.support;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;
import com.evvador.spfab.system.SFStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Fills the public, non-final fields of beans with the values found in configuration properties.
 */
public class Configurator
{
  /**
   * This exception is unchecked, so it can leave setProperty without being declared there.
   */
  public static class BooleanFormatException extends RuntimeException
  {
    public BooleanFormatException(String message)
    {
      super(message);
    }
  }

  public static class CloneException extends Exception
  {
    private static final long serialVersionUID = 1l;

    public CloneException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  /**
   * The map key whose item acts as the template for new items in the same map.
   */
  public static final String DEFAULT_KEYS_IDENTIFIER = "DEFAULT";

  /**
   * Entries are lowercase because parseBoolean lowercases its input before the lookup.
   */
  private static final Set<String> FALSE_STRING_SET = new HashSet<String>(Arrays.asList(new String[] {"false",
      "f", "no", "n", "0", "off"}));

  private static final Set<String> TRUE_STRING_SET = new HashSet<String>(Arrays.asList(new String[] {"true",
      "t", "yes", "y", "1", "on"}));

  /**
   * Log of <code>Configurator</code>.
   */
  static SFLog log = SFLogFactory.getLog(Configurator.class);

  /**
   * Version control identifier.
   */
  final static String RCSID = "$Id: Configurator.java 4754 2010-09-16 09:41:02Z builder $";

  public static void assertInList(String propName, String propValue, String[] allowedValues) throws IllegalConfigurationException
  {
    // A null value fails as a missing attribute. The comparison ignores case, and an empty
    // allowedValues array rejects every value.
    assertNotNull(propName, propValue);
    boolean inList = false;
    for (String currAllowedValue : allowedValues)
    {
      if (currAllowedValue.equalsIgnoreCase(propValue))
      {
        inList = true;
        break;
      }
    }
    if (!inList)
    {
      StringBuffer errorMsg = new StringBuffer();
      errorMsg.append("Invalid value '");
      errorMsg.append(propValue);
      errorMsg.append("' for property '");
      errorMsg.append(propName);
      errorMsg.append("' allowed values are: [");
      for (String currAllowedValue : allowedValues)
      {
        errorMsg.append("'" + currAllowedValue + "' ");
      }
      errorMsg.append("]");
      IllegalConfigurationException ice = new IllegalConfigurationException(errorMsg.toString());
      ice.setPropertyKey(propName);
      throw ice;
    }
  }

  public static void assertIsGreaterThenZero(String propName, int number) throws IllegalConfigurationException
  {
    // Zero is rejected as well.
    if (number <= 0)
    {
      IllegalConfigurationException ice = new IllegalConfigurationException("Attribute '" + propName
          + "' must be a number grather then zero");
      ice.setPropertyKey(propName);
      ice.setPropertyValue((number + ""));
      throw ice;
    }

  }

  /**
   * Controlla che la mappa non sia vuota. Se e' vuota tira un eccezione.
   * 
   * @param propName
   * @param propValue
   * @param message
   * @throws IllegalConfigurationException
   */
  public static void assertNotEmpty(String propName, Map<?, ?> propValue, String message)
      throws IllegalConfigurationException
  {
    if ((propValue == null) || propValue.isEmpty())
    {
      IllegalConfigurationException ice = new IllegalConfigurationException(message);
      ice.setPropertyKey(propName);
      throw ice;
    }
  }

  /**
   * Verification: checks that propValue is not null. If that's the case, throws a new exception.
   * @param propName
   * @param propValue
   * @throws IllegalConfigurationException
   */
  public static void assertNotNull(String propName, Integer propValue) throws IllegalConfigurationException
  { 
    assertNotNull(propName, propValue, "Attribute '" + propName + "' is missing in configuration file.");
  }

  /**
   * Verification: checks that propValue is not null. If that's the case, throws a new exception with a given description. 
   * @param propName
   * @param propValue
   * @param message
   * @throws IllegalConfigurationException
   */
  public static void assertNotNull(String propName, Integer propValue, String message) throws IllegalConfigurationException
  { 
    if (propValue == null)
    {
      IllegalConfigurationException ice = new IllegalConfigurationException(message);
      ice.setPropertyKey(propName);
      ice.setPropertyValue(null);
      throw ice;
    }
  }

  /**
   * Verification: checks that propValue is not null. If that's the case, throws a new exception.
   * @param propName
   * @param propValue
   * @throws IllegalConfigurationException
   */
  public static void assertNotNull(String propName, String propValue) throws IllegalConfigurationException
  { 
    assertNotNull(propName, propValue, "Attribute '" + propName + "' is missing in configuration file.");
  }

  /**
   * Verification: checks that propValue is not null. If that's the case, throws a new exception with a given description. 
   * @param propName
   * @param propValue
   * @param message
   * @throws IllegalConfigurationException
   */
  public static void assertNotNull(String propName, String propValue, String message) throws IllegalConfigurationException
  { 
    if (propValue == null)
    {
      IllegalConfigurationException ice = new IllegalConfigurationException(message);
      ice.setPropertyKey(propName);
      ice.setPropertyValue(propValue);
      throw ice;
    }
  }

  /**
   * Clones objects using internal serialization
   * @param obj Object to clone
   * @return Cloned object
   * @throws CloneException In case of internal exception
   */
  public static Object clone(Object obj) throws CloneException
  {
    Object clone = null;

    try
    {
      FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(fbos);
      // Serializing and then reading back gives a deep copy, so the result shares no mutable state
      // with obj. A null obj yields null.
      out.writeObject(obj);
      out.flush();
      out.close();
      ObjectInputStream in = new ObjectInputStream(fbos.getInputStream());
      clone = in.readObject();
    }
    catch (Exception e)
    {
      String errmsg = "Internal error cloning an object.";

      // The hint is added only when the class itself is not Serializable. Other failures keep the
      // generic message.
      if (!(obj instanceof Serializable))
      {
        errmsg += " The class '" + obj.getClass() + "' does not implement the '"
            + Serializable.class.getName() + "' interface.";

      }

      throw new CloneException(errmsg, e);
    }

    return clone;

  }

  /**
   * Returns true if the given map is null or is empty false otherwise. 
   * @param map
   * @return
   */
  public static boolean isEmpty(Map<?, ?> map)
  {
    return ((map == null) || map.isEmpty());
  }

  /**
   * Returns true if the given string is null or if its trimmed representation is an empty string.
   * @param str
   * @return
   */
  public static boolean isEmpty(String str)
  {
    return (str == null) || (str.trim().length() == 0);
  }

  /**
   * Returns false if the given map is null or is empty. True otherwise. 
   * @param map
   * @return
   */
  public static boolean isNotEmpty(Map<?, ?> map)
  {
    return !isEmpty(map);
  }

  /**
   * Returns false if the given string is null or if its trimmed representation is an empty string.
   * @param str
   * @return
   */
  public static boolean isNotEmpty(String str)
  {
    return !isEmpty(str);
  }

  public static void main(String[] args)
  {
    // This prints the order that the comparator gives to a set of sample keys.
    MapKeySorterToManageDefault comp = new MapKeySorterToManageDefault("DEFAULT");

    SortedSet<String> set = new TreeSet<String>(comp);

    set.add("user[DEFAULT].ps");
    set.add("xxx.user[DEFAULT].ps");
    set.add("user[DEFAULT].psaaaaaaaaaaaaaaaaaaaaaaaaa.zzzz[DEFAULT].eee");
    set.add("user[DEFAULT].ps.rr.eeee.rr.zzzz[DEFAULT].eee");
    set.add("user[].ps.rr.eeee.rr.zzzz.eee");
    set.add("user[].ps.rr.eeee.rr.zzzz[DEFAULT].eee");

    set.add("userrr.eeee.rr.zzzzaa.eee");
    
    Iterator<String> iterator = set.iterator();

    while (iterator.hasNext())
    {
      System.out.println(iterator.next());
    }

  }

  /**
   * Returns Boolean.TRUE or Boolean.FALSE depending on the passed string; the passed string can be:
   * <p><b>true</b>values: "true", "t", "yes", "y", "1", "on"
   * <p><b>false</b>values: "false", "f", "no", "n", "0", "off"
   * 
   * <b>The case (upper/lower) isn't important</b>
   * @param value
   * @return
   */
  public static Boolean parseBoolean(String value)
  {
    // The match ignores case, but surrounding blanks are not removed here. fill trims values
    // first. A null value throws NullPointerException.
    value = value.toLowerCase();

    if (TRUE_STRING_SET.contains(value))
      return Boolean.TRUE;
    else if (FALSE_STRING_SET.contains(value))
      return Boolean.FALSE;
    else
      throw new BooleanFormatException("Invalid value for a boolean type. Accepted values: "
          + TRUE_STRING_SET + ", " + FALSE_STRING_SET + ".");
  }


  /**
   * Search a cfg file. If <code>cfgfile</code> is an absolute path of an existing
   * file it is returned. Otherwise it is searched into <code>cfgbasedir</code> directory
   * and then as given.
   * 
   * @param cfgfile
   * @param cfgbasedir
   * @return the file, null if not found
   * @throws IOException
   */
  public static File searchCfgFile(final String cfgfile, final String cfgbasedir) throws IOException
  {
    @SuppressWarnings("unused")
    final String me = "Configurator.searchCfgFile: ";

    if (log.isTraceEnabled())
    {
      log.trace("Entering Configurator.searchCfgFile: cfgfile='" + cfgfile + "', cfgbasedir'" + cfgbasedir + "'");
    }

    try
    {
      // The lookup order is: an absolute existing file, then a file under cfgbasedir, then the
      // path relative to the working directory. Unlike _openInputStream, the classpath is not
      // searched.
      if (cfgfile == null)
        return null;
      File file = new File(cfgfile);

      if (file.isAbsolute() && file.isFile())
        return file;

      // Try reading a cfg located into cfgbasedir

      if (cfgbasedir != null)
      {
        File asbfile = new File(cfgbasedir, cfgfile);
        if (asbfile.exists())
          return asbfile;
      }

      if (file.isFile())
        return file;
      else
        return null;

    }
    finally
    {
      if (log.isTraceEnabled())
      {
        log.trace("Exiting Configurator.searchCfgFile: ");
      }
    }

  }

  /**
   * Default key identifier for multiple parameters
   */
  private String defaultKeyIdentifier = DEFAULT_KEYS_IDENTIFIER;

  /**
   * Where to store the information about already mapped classes. So we can't map twice a class
   */
  private final Set<Class> fieldClassLoadedSet = new HashSet<Class>();

  /**
   * Field map 
   */
  private final Hashtable<String, Field> fieldmap = new Hashtable<String, Field>();

  /**
   * This list contains keys that have been ignored during the previous configuration. 
   */
  private final List<String> lastIgnoredKeyList = new ArrayList<String>();
  
  /**
   * This holds the resolved path or URL of the file being loaded, and it appears in every log line
   * and error.
   */
  private String lastProcessedCfgFile = null;

  /**
   * All the properties of the already-loaded configuration files
   */
  private Properties props = new Properties();

  /**
   * IO Function: opens an InputStream using the given configuration file name and its base directory.
   * @param cfgfile
   * @param cfgbasedir
   * @return
   * @throws IOException
   */
  public InputStream _openInputStream(final String cfgfile, final String cfgbasedir) throws IOException
  {
    final String me = "Configurator.openInputStream: ";

    if (log.isTraceEnabled())
    {
      log.trace("Entering Configurator.openInputStream: ");
    }

    try
    {
      File file = new File(cfgfile);

      if (file.isAbsolute() && file.isFile())
      {
        this.lastProcessedCfgFile = file.getAbsolutePath();

        if (log.isInfoEnabled())
        {
          log.info(me + "Opening file '" + this.lastProcessedCfgFile + "' (cfgfile='" + cfgfile
              + "', cfgbasedir'" + cfgbasedir + "')");
        }
        return new FileInputStream(file);
      }

      // Try reading a cfg located into cfgbasedir

      if (cfgbasedir != null)
      {
        File asbfile = new File(cfgbasedir, cfgfile);
        if (asbfile.exists())
        {
          this.lastProcessedCfgFile = asbfile.getAbsolutePath();
          if (log.isInfoEnabled())
          {
            log.info(me + "Opening file '" + this.lastProcessedCfgFile + "' (cfgfile='" + cfgfile
                + "', cfgbasedir'" + cfgbasedir + "')");
          }
          return new FileInputStream(asbfile);
        }
      }

      // The lookup order is: an absolute existing file, then cfgbasedir, then the classpath, then
      // the path relative to the working directory. Each branch records where the file was found.
      // The caller owns the returned stream and must close it.
      URL url = this.getClass().getClassLoader().getResource(cfgfile);
      if (url != null)
      {
        this.lastProcessedCfgFile = url.toExternalForm();
        if (log.isInfoEnabled())
        {
          log.info(me + "Opening file '" + this.lastProcessedCfgFile + "' (cfgfile='" + cfgfile
              + "', cfgbasedir'" + cfgbasedir + "')");
        }
        return url.openStream();
      }

      // Returns null when no location matches. A null cfgfile fails earlier, at the File
      // constructor.
      if (!file.exists())
        return null;

      this.lastProcessedCfgFile = file.getAbsolutePath();
      if (log.isInfoEnabled())
      {
        log.info(me + "Opening file '" + this.lastProcessedCfgFile + "' (cfgfile='" + cfgfile
            + "', cfgbasedir'" + cfgbasedir + "')");
      }
      return new FileInputStream(file);

    }
    finally
    {
      if (log.isTraceEnabled())
      {
        log.trace("Exiting Configurator.openInputStream: ");
      }
    }
  }

  /**
   * Set all the properties (found into given {@link Properties} object) the
   * given bean.
   * 
   * @param bean
   * The bean.
   * @param props
   * The properties.
   * @throws ConfigurationException In case of errors
   */
  public void fill(Object bean, Properties props) throws ConfigurationException
  {
    String me = "Configurator.fill: ";

    log.info("Start loading configuration file '"+this.lastProcessedCfgFile+"'");
    
    /* Set loaded cfg file properties */
    this.props.putAll(props);
    
    this.lastIgnoredKeyList.clear();
    
    /* Sort configuration keys according to special sorting algorithm that help a better manageing of parameter DEFAULT */
    Set<String> set = new TreeSet<String>(new MapKeySorterToManageDefault(this.getDefaultKeyIdentifier()));
    for (Iterator<?> it=props.keySet().iterator() ; it.hasNext(); )
      set.add((String)it.next());

    
    String absoluteKey = null;
    String value = null;
    
    try
    {
      for (Iterator<String> iter = set.iterator(); iter.hasNext();)
      {
        absoluteKey = iter.next();
        value = props.getProperty(absoluteKey);
        String cfgLineDetails = absoluteKey + " --> " + value;
        // The value is trimmed before parsing, while cfgLineDetails keeps the raw text for
        // logging.
        value = value.trim();

        List<String> keyList = null;
        Object innerBean = bean;
  
        try
        {
          // A key that cannot be split is logged and ignored, and it does not stop the remaining
          // keys.
          keyList = this.splitKey(absoluteKey);
        }
        catch(Exception e){
          log.warn(me + "Error parsing line '" + cfgLineDetails + "' in file '"+this.lastProcessedCfgFile+"'", e);
          lastIgnoredKeyList.add(cfgLineDetails);
          continue;
        }
        
        /* 
         * Looping over all the splitted key (but the last) to get the bean that will be concretely 
         * configured by the configuration (usually the bean is the same during the whole method execution).
         * If one of the bean is null the rest of configuration keys related to bean can be ignored.
         */
        for (int i = 0; i < keyList.size() - 1; i++)
        {
          this.fillFieldMaps(innerBean);
          String key = keyList.get(i);
          if (this.isMapKey(key))
            innerBean = this.setMapValue(absoluteKey, innerBean, key, value);
          else
            try{
              innerBean = this.getProperty(innerBean, key);
            }
            catch(Exception e){innerBean = null;}
          
          if (innerBean == null){
            lastIgnoredKeyList.add(cfgLineDetails);
            break;
          }
        }
  
        if (innerBean != null)
        {
          String key = keyList.get(keyList.size() - 1);
          boolean isTheSettingPerformed = false;
          
          if (this.isMapKey(key))
          {
            fillFieldMaps(innerBean);
            innerBean = this.setMapValue(absoluteKey, innerBean, key, value);
            // A map segment counts as set even when the map field was missing, because it is then
            // recorded as ignored inside setMapValue.
            isTheSettingPerformed = true;
          }
          else
          {
            fillFieldMaps(innerBean);
            try{
              /* se non setto il ptroperty considero cmq la proprieta' ignorata */
              isTheSettingPerformed = this.setProperty(innerBean, key, value);
            }
            catch(Exception e){
            	  IllegalConfigurationException ece = new IllegalConfigurationException("Error setting property",e);
            	  ece.setBean(bean);
            	  ece.setCfgFilePath(absoluteKey);
            	  ece.setPropertyValue(value);
            	  throw ece;
            }
          }
          
          
          if (isTheSettingPerformed == false)
          {
            lastIgnoredKeyList.add(cfgLineDetails);
            continue;
          }
          
          if(log.isTraceEnabled()){
            // The value is left out of the trace for any key containing "password", whatever its
            // case.
            if (absoluteKey.toLowerCase().contains("password"))
              log.trace("Property <"+absoluteKey+"> set (masked)"); 
            else
              log.trace("Property <"+absoluteKey+"="+value+"> set");
          }
        }
      }
    }
    catch (CloneException e)
    {
      ConfigurationException cfgEx = new ConfigurationException(e);
      cfgEx.setBean(bean);
      cfgEx.setPropertyKey(absoluteKey);
      cfgEx.setPropertyValue(value);
      throw cfgEx;
    }
    catch (ConfigurationException e)
    {
      e.setBean(bean);
      e.setPropertyKey(absoluteKey);
      e.setPropertyValue(value);
      throw e;
    }
    
    
    /* Check ignored keys if there are some keys to be refered to the target configuration */
    checkIgnoredKeys(bean);
    
    if (log.isInfoEnabled())
    {
      log.info("Bean (" + bean + ") configured");
    }
  }

  /**
   * Set all the properties (found into given cfg file) the given bean.
   * 
   * @param bean
   * The bean.
   * @param cfgfile
   * Path of the file.
   * @param cfgbasedir
   * Base dir of the file.
   * @param spTmpDir
   * Directory used for the cfg file lock.
   * @throws ConfigurationException In case of errors
   */
  public void fill(Object bean, String cfgfile, String cfgbasedir, String spTmpDir) throws ConfigurationException
  {
    // This lock is shared by every Configurator instance, so loading and filling from files runs
    // one at a time across the whole class loader.
    synchronized(CfgFilePasswordEncoder.class){

      // This is set before the lookup so that errors raised before the file is located still name
      // the given path. _openInputStream overwrites it with the resolved location.
      this.lastProcessedCfgFile = cfgfile;
      Properties props = new Properties();

      CfgFileLocker cfgFileLocker = null;

      try
      {
        // The file lock is held only while the properties are read, and it is released before the
        // bean is filled.
        cfgFileLocker = new CfgFileLocker(cfgfile, spTmpDir);
        /* get a lock on cfgfile while loading it */
        cfgFileLocker.lock();
        props = loadProperties(cfgfile, cfgbasedir, bean);
      }
      catch (IOException e)
      {
        ConfigurationException ce = new ConfigurationException("Error loading file '" + this.lastProcessedCfgFile + "'", e);
        ce.setBean(bean);
        ce.setCfgFilePath(this.lastProcessedCfgFile);
        throw ce;
      }
      finally{
        if (cfgFileLocker != null){
          try{
            // If releasing the lock fails, the exception thrown here replaces any exception
            // already leaving the try block.
            cfgFileLocker.release();
          }
          catch(IOException e){
            throw new ConfigurationException("Error releasing cfg file lock", e);
          }
        }
      }
        
      try{
        this.fill(bean, props);
      }
      catch(ConfigurationException e){
        e.setCfgFilePath(this.lastProcessedCfgFile);
        throw e;
      }
    }
  }

  /**
   * Set all the properties (found into given cfg file) the given bean.
   * 
   * @param bean
   * The bean.
   * @param cfgfile
   * Path of the file.
   * @param cfgbasedir
   * Base dir of the file.
   * @throws ConfigurationException In case of errors
   */
  public void fillWithoutLockingCfgFile(Object bean, String cfgfile, String cfgbasedir) throws ConfigurationException
  {

    // This works the same as fill(bean, cfgfile, cfgbasedir, spTmpDir), but without the class-wide
    // lock or the file lock.
    this.lastProcessedCfgFile = cfgfile;
    
    Properties props = loadProperties(cfgfile, cfgbasedir, bean);
    
    try{
      this.fill(bean, props);
    }
    catch(ConfigurationException e){
      e.setCfgFilePath(this.lastProcessedCfgFile);
      throw e;
    }
    
  }

  /**
   * Returns the first idenfier used for mapping collection item.
   * @return
   */
  public String getDefaultKeyIdentifier()
  {
    return defaultKeyIdentifier;
  }

  /**
   * Returns the path of file that is been managed by the configurator at the proper moment. E.g. during the {@link #fill(Object, String, String, String)} method. 
   * @return
   */
  public String getLastProcessedCfgFile()
  {
    return this.lastProcessedCfgFile;
  }

  /**
   * Returns the last set of loaded propeties.
   */
  public Properties getProps()
  {
    // This returns the live accumulated Properties object, not a snapshot.
    return this.props;
  }

  /**
   * Open InputStream with some retries
   * 
   * @param cfgfile
   * @param cfgbasedir
   * @return
   * @throws IOException
   */
  public InputStream openInputStream(final String cfgfile, final String cfgbasedir) throws IOException
  {
    final String me = "Configurator.openInputStream: ";
    InputStream ret = null;

    // At most three attempts are made. A null result (nothing found) is retried just like an
    // IOException, and an IOException on the third attempt is rethrown.
    for (int count = 0; count < 3; count++)
    {
      try
      {
        ret = this._openInputStream(cfgfile, cfgbasedir);
        if (ret != null)
          return ret;
      }
      catch (IOException ex)
      {
        if (count == 2)
          throw ex;
      }
      // Retry reading the file
      if (log.isInfoEnabled())
      {
        log.info(me + "Retrying opening of " + cfgfile + " (getting some errors)");
      }
      try
      {
        // The wait between attempts is a random value from 250 to 1249 ms.
        Thread.sleep(250 + (long) (Math.random() * 1000));
      }
      catch (InterruptedException e)
      {
        if (log.isDebugEnabled())
        {
          log.debug(me + "Interrupted");
        }
        // Restoring the interrupt flag makes any later sleep throw at once, so the remaining
        // attempts run without delay.
        Thread.currentThread().interrupt();
      }
    }
    return null;
  }

  /**
   * Sets the first idenfier used for mapping collection item.
   * @param defaultKeyIdentifier
   */
  public void setDefaultKeyIdentifier(String defaultKeyIdentifier)
  {
    this.defaultKeyIdentifier = defaultKeyIdentifier;
  }

  /**
   * Sets the last set of the loaded properties (see {@link #props} for details) 
   * @param props
   */
  public void setProps(Properties props)
  {
    this.props = props;
  }

  /**
   * Turn off the default value management during configuration. In this case a property key "DEFAULT" is interpreted as this have been an ordinary property. 
   */
  public void turnOffDefaultManagement(){
    // A null identifier also reaches the key comparator, and setMapValue's default lookup then
    // looks up the null key.
    setDefaultKeyIdentifier(null);
  }
  
  /**
   * Validate bean recursively calling {Validator#validate} only on bean
   * that are instance of this interface
   * @param bean Bean to validate
   * @throws ConfigurationException If occur some validation exception
   */
  public void validate(Object bean) throws ConfigurationException
  {
    this.validate(bean, "");
  }

  
  /**
   * Check keys that have been ignored during the configuration of the target bean.
   * Checks if there are some keys that must have been processed for the current cfg execution.
   * If there are some keys they are printed out in the log.
   * 
   * @param targetConfiguredBean the bean that has been configured
   * 
   */
  private void checkIgnoredKeys(Object targetConfiguredBean){
    String me = "Configurator.checkIgnoredKeys: ";
    
    /* Get all properties belonging to the target bean in the fiedsMaps*/
    List<String> propsBelongingToTargetBean = new ArrayList<String>();
    String beanClassName = targetConfiguredBean.getClass().getName();
    Field fieldEntry = null;

    for (Iterator<String> iterator = this.fieldmap.keySet().iterator(); iterator.hasNext();)
    {
      String key = iterator.next();
      // fieldmap keys have the form "<class name>.<field name>". Only fields registered under the
      // bean's own class name count.
      if (key.startsWith(beanClassName + '.')){
        fieldEntry = this.fieldmap.get(key); 
        propsBelongingToTargetBean.add(fieldEntry.getName()); 
      }
    }

    /* Check if some key are related to the target configured bean*/
    SortedSet<String> notRelevantIgnoredKeyPrefixes = new TreeSet<String>();
    SortedSet<String> relevantIgnoredKeys = new TreeSet<String>();
    
    boolean addedToRelevant;
    int firstDotIdex;
    
    for (String key : this.lastIgnoredKeyList){ 
      addedToRelevant = false;
      for (String prop : propsBelongingToTargetBean)
        if (key.startsWith(prop)){
          relevantIgnoredKeys.add(key);
          addedToRelevant = true;
        }
      
      if (!addedToRelevant){
        firstDotIdex = key.indexOf('.');
        // Unrelated keys are grouped by their first segment. For example, "other.host --> x"
        // becomes "other.*". An entry whose first dot is at index 0 or 1, or that has no dot, is
        // kept whole.
        if (firstDotIdex > 1)
          notRelevantIgnoredKeyPrefixes.add(key.substring(0, firstDotIdex)+".*");
        else
          notRelevantIgnoredKeyPrefixes.add(key);
      }
    }

    if (!relevantIgnoredKeys.isEmpty())
    {
      StringBuffer sb = new StringBuffer(me);
      sb.append("Here's the list of all the properties ignored during configuration of bean ");
      sb.append(targetConfiguredBean);
      sb.append(" (file="+this.lastProcessedCfgFile+"):");
      for (String ignoredKey : relevantIgnoredKeys){
        sb.append(SFStringUtils.NL);
        sb.append(ignoredKey);
      }
      log.warn(sb.toString());
    }
    
    if (!notRelevantIgnoredKeyPrefixes.isEmpty() && log.isInfoEnabled()){
      log.info(me+"The following keys are ignored since they don't belong to the current target configuration '"+targetConfiguredBean.getClass()+"' (file="+this.lastProcessedCfgFile+"): "+notRelevantIgnoredKeyPrefixes);
    }
  }
  
  /**
   * Extracts the key part of a fully qualified map property.
   */
  private String extractMapPropKey(String key)
  {
    // For "users[bob]", this returns "bob".
    return key.substring(key.indexOf('[') + 1, key.indexOf(']'));
  }

  /**
   * Extracts the property name of a fully qualified map property.
   */
  private String extractMapPropName(String key)
  {
    // For "users[bob]", this returns "users".
    return key.substring(0, key.indexOf('['));
  }

  /**
   * Populates the <code>fieldMap</code> table with all the public, no final
   * fields in <code>bean</code>.
   */
  private void fillFieldMaps(Object bean) throws ConfigurationException
  {
    // Se la classe e' gia stata mappata, salta

    if (fieldClassLoadedSet.contains(bean.getClass()))
      return;

    fieldClassLoadedSet.add(bean.getClass());

    /* Report the names of all class' field(s) into this collection (variable) */
    Set<String> tmpFieldsFoundInBean = new TreeSet<String>();
    
    String beanclass = bean.getClass().getName();
    // Public fields of the public member classes are also registered under the outer bean's class
    // name. As a result, a name that appears in both the bean and a member class counts as a
    // duplicate.
    List<Class<? extends Object>> allClasses = new ArrayList<Class<? extends Object>>(Arrays.asList(bean
        .getClass().getClasses()));

    // Aggiungo anche la classe stessa perche' puo' avere propieta' gia' definite
    allClasses.add(bean.getClass());

    for (Iterator<Class<? extends Object>> iterator = allClasses.iterator(); iterator.hasNext();)
    {
      Class<?> clazz = iterator.next();
      // getFields returns public fields, including inherited ones. A subclass field that hides a
      // superclass field of the same name therefore appears twice and triggers the exception
      // below.
      Field[] fields = clazz.getFields();
      for (Field field : fields)
      {
        // Controlla che il field sia pubblico e non final
        if (!Modifier.isPublic(field.getModifiers())
            || Modifier.isFinal(field.getModifiers()))
          continue;

        String fieldkey = beanclass + '.' + field.getName();
        fieldmap.put(fieldkey, field);
        
        /* If this field's name has been already added then the property is duplicated */
        boolean isFieldNameAdded = tmpFieldsFoundInBean.add(field.getName());
        if (!isFieldNameAdded){
          throw new ConfigurationException("Internal fatal eroror (artf3716). Bean "
              + bean.getClass().getName()
              + " cannot be configured properly because its property '"
              + field.getName()
              + "' is duplicated in a super class. Remove the property definition in the subclass");
        }
      }
    }
  }

  /**
   * Gets a map property (retrieves the value of the specified field,
   * instanziating the object if it is null.
   */
  private Map<String, Object> getMapProperty(Object beanprop, String propname) throws IllegalArgumentException,
      IllegalAccessException, SecurityException, NoSuchMethodException, InstantiationException, InvocationTargetException
  {

    Object map = this.getProperty(beanprop, propname);
    // Returns null for a missing field, a null field or a non-Map value.
    if (!(map instanceof Map))
      return null;
    else
      return (Map<String, Object>) map;

  }

  /**
   * Gets a property (retrieves the value of the specified field, instanziating
   * the object if it is null.
   */
  private Object getProperty(Object beanprop, String propname) throws IllegalArgumentException,
      IllegalAccessException, SecurityException, NoSuchMethodException, InstantiationException, InvocationTargetException
  {

    Object result = null;

    String fieldkey = beanprop.getClass().getName() + '.' + propname;

    Field field = fieldmap.get(fieldkey);

    if (field != null)
    {
      result = field.get(beanprop);
      if (result == null)
      {
        // A null intermediate field is created on demand through a public no-argument constructor
        // of its declared type, and then stored back. When there is no such constructor,
        // NoSuchMethodException is thrown, and callers treat the key as ignored.
        Constructor<?> constructor = field.getType().getConstructor();
        if (constructor != null)
        {
          result = constructor.newInstance();
          field.set(beanprop, result);
        }
      }
    }

    return result;

  }

  /**
   * Returns true if the given key is a map key.
   */
  private boolean isMapKey(String key)
  {
    // Any '[' marks a map segment.
    return key.contains("[");
  }

  /**
   * Open cfg file and load all the properties.
   * @param cfgfile (cfg file name)
   * @param cfgbasedir (cfg file base dir)
   * @param bean 
   * @return properties loaded from file
   * @throws ConfigurationException In case of problem
   */
  private Properties loadProperties(String cfgfile, String cfgbasedir, Object bean) throws ConfigurationException
  {
    Properties props = new Properties();
    InputStream inputStream = null;
    try
    {
      inputStream = openInputStream(cfgfile, cfgbasedir);
      if (inputStream == null)
      {
        ConfigFileNotFoundException cfnfe = new ConfigFileNotFoundException(
            "File '"
                + cfgfile
                + "' not found. Possible resason: the file is not in the classpath or, if the path specified is absolute, it doesn't exist in the filesystem.");
        cfnfe.setBean(bean);
        cfnfe.setCfgFilePath(cfgfile);
        throw cfnfe;
      }
      // Properties.load(InputStream) reads the stream as ISO 8859-1.
      props.load(inputStream);
    }
    catch (FileNotFoundException e)
    {
      ConfigFileNotFoundException cfnfe = new ConfigFileNotFoundException("Error loading file '" + this.lastProcessedCfgFile + "'", e);
      cfnfe.setBean(bean);
      cfnfe.setCfgFilePath(this.lastProcessedCfgFile);
      throw cfnfe;
    }
    catch (IOException e)
    {
      ConfigurationException ce = new ConfigurationException("Error loading file '" + this.lastProcessedCfgFile + "'", e);
      ce.setBean(bean);
      ce.setCfgFilePath(this.lastProcessedCfgFile);
      throw ce;
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          // A failure to close the stream is only logged, so it never hides the loaded properties.
          if (log.isInfoEnabled())
            log.info("Error closing stream from config file '" + this.lastProcessedCfgFile + "'");
        }
      }
    }
    return props;
  }

  /**
   * Call extention method to create a new item for a map property.
   */
  private Object newMapItem(Object bean, String mapPropName, Object prevObj, String itemKey, String itemValue) throws ConfigurationException
  {

    String methodName = mapPropName + "CreateItem";
    Method method = null;
    Object[] args = null;

    // 1. Tentativo con 3 parametri

    try
    {
      // The factory method is looked up by name, as "<mapPropName>CreateItem". The three-argument
      // form (Object, String, String) is preferred. The two-argument form (Object, String) is
      // tried only when the first is not found. Only public methods, including inherited ones, are
      // found.
      method = bean.getClass().getMethod(methodName, new Class[] {Object.class, String.class, String.class});
      args = new Object[] {prevObj, itemKey, itemValue};
    }
    catch (Exception e)
    {
    }

    try
    {
      if (method == null)
      {

        // 2. Tentativo con 2 parametri

        method = bean.getClass().getMethod(methodName, new Class[] {Object.class, String.class});
        args = new Object[] {prevObj, itemKey};
      }
      return method.invoke(bean, args);
    }
    catch (Exception e)
    {
      throw new ConfigurationException("Internal error trying to invoke the method '"
          + bean.getClass().getName() + "." + methodName + "'.", e);
    }
  }

  /**
   * Sets a map value, creating it using a clone of the default item, if given.
   */
  private Object setMapValue(String absoluteKey, Object innerBean, String key, String value) throws CloneException, ConfigurationException
  {
    String mapPropName = null;
    String mapPropKey = null;
    Map<String, Object> map;
    
    try{
    mapPropName = extractMapPropName(key);
    mapPropKey = extractMapPropKey(key);
    map = null;
    }
    catch(StringIndexOutOfBoundsException e){
      // A missing ']' (or ']' before '[') makes substring throw. That error is reported as a
      // format error on the whole key.
      throw new IllegalConfigurationException("The configuration property '"+absoluteKey+"' has an invalid format. Look at the subkey '"+key+"'");
    }
      
    try{
      map = getMapProperty(innerBean, mapPropName);
    }
    catch(Exception e){
      lastIgnoredKeyList.add(absoluteKey);
    }

    if (map != null)
    {
      // Returns the item to configure next, or null when the named field is missing or is not a
      // Map.
      Object mapItem = map.get(mapPropKey);

      if (mapItem == null)
      {
        // Chiave non trovata
        Object defaultMapItem = map.get(this.getDefaultKeyIdentifier());

        if (defaultMapItem != null)
        {
          if (log.isDebugEnabled())
            log.debug("Found a default " + mapPropName + " Cloning it");
          // The default item is deep-copied through serialization, so it must be Serializable. The
          // copy is passed to the factory as prevObj. When no default exists, prevObj is null.
          mapItem = clone(defaultMapItem);
          mapItem = newMapItem(innerBean, mapPropName, mapItem, mapPropKey, value);
        }
        else
        {
          if (log.isDebugEnabled())
            log.debug("Creating a new instance of map " + mapPropName);
          mapItem = newMapItem(innerBean, mapPropName, null, mapPropKey, value);
        }
        // Once created, an item is reused for every later key that has the same bracket value.
        map.put(mapPropKey, mapItem);
      }
      innerBean = mapItem; 
    }
    else
      innerBean = null;
    
    return innerBean;
  }

  /**
   * Set the value of the given fully qualified property name, accessing public, no-final members of <code>bean</code>.
   * @param bean bean to configure
   * @param propname property name
   * @param propvalue property value
   * @return Success of the operantion (true) or misfortune (false)
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  private boolean setProperty(Object bean, String propname, String propvalue) throws IllegalArgumentException, IllegalAccessException
  {
    boolean fieldFound = true;
    String fieldKey = bean.getClass().getName() + '.' + propname;
    Field field = fieldmap.get(fieldKey);

    if (field != null)
    {
      Class<?> fieldType = field.getType();
      // The String branch must come first. Fields of any supertype of String, such as Object or
      // CharSequence, also receive the raw text.
      if (fieldType.isAssignableFrom(String.class))
        field.set(bean, propvalue);
      else if (fieldType.isAssignableFrom(int.class) || fieldType.isAssignableFrom(Integer.class))
        field.set(bean, new Integer(propvalue));
      else if (fieldType.isAssignableFrom(long.class) || fieldType.isAssignableFrom(Long.class))
        field.set(bean, new Long(propvalue));
      else if (fieldType.isAssignableFrom(double.class) || fieldType.isAssignableFrom(Double.class))
        field.set(bean, new Double(propvalue));
      else if (fieldType.isAssignableFrom(float.class) || fieldType.isAssignableFrom(Float.class))
        field.set(bean, new Float(propvalue));
      else if (fieldType.isAssignableFrom(short.class) || fieldType.isAssignableFrom(Short.class))
        field.set(bean, new Short(propvalue));
      else if (fieldType.isAssignableFrom(byte.class) || fieldType.isAssignableFrom(Byte.class))
        field.set(bean, new Byte(propvalue));
      else if (fieldType.isAssignableFrom(boolean.class) || fieldType.isAssignableFrom(Boolean.class))
        field.set(bean, parseBoolean(propvalue));
      else if (fieldType.isAssignableFrom(BigInteger.class))
          field.set(bean, new BigInteger(propvalue));
      else if (fieldType.isAssignableFrom(BigDecimal.class))
          field.set(bean, new BigDecimal(propvalue));
      else
        fieldFound = false;
    }
    else
      fieldFound = false;
    
    return fieldFound;
  }

  /**
   * Splits a property name into subkeys.
   */
  private List<String> splitKey(String absoluteKey)
  {
    List<String> keyList = new ArrayList<String>();

    // The empty delimiter set is only a starting point. Each nextToken(delim) call replaces the
    // delimiters for the calls that follow it.
    StringTokenizer st = new StringTokenizer(absoluteKey, "", false);

    while (st.hasMoreTokens())
    {
      String key = st.nextToken(".");
      if (key.contains("[") && !key.contains("]"))
      {
        // A bracketed subkey may itself contain dots, so the pieces are joined back together. For
        // "a.users[x.y].port", the token "users[x" is extended with ".y" (read up to ']') and then
        // "]" (read up to the next '.'), which gives "users[x.y]". The result is ["a",
        // "users[x.y]", "port"]. A '[' with no closing ']' throws NoSuchElementException here, and
        // fill then logs the line and ignores it.
        key += st.nextToken("]") + st.nextToken(".");
      }
      keyList.add(key);
    }
    return keyList;
  }

  /**
   * Validates the bean and, recursively, the values of its fields.
   * @param bean Bean to validate
   * @param keyPrefix Prefix to use to create a complete key (in case of exception)
   * @throws ConfigurationException Exception occure on validation
   */
  private void validate(Object bean, String keyPrefix) throws ConfigurationException
  {
    // Maps are not beans, so validation descends into their values.
    if (bean instanceof Map)
    {
      validateMap((Map<?, ?>) bean, keyPrefix);
      return;
    }

    fillFieldMaps(bean);

    if (bean instanceof Validator){

      try
      {
        if (log.isDebugEnabled()){
          log.debug("Start validating bean "+bean+" (keyPrefix="+keyPrefix+")");
        }
        ((Validator) bean).validate();
        if (log.isDebugEnabled()){
          log.debug("Bean "+bean+" validated. "+" (keyPrefix="+keyPrefix+")");
        }
      }
      catch (ConfigurationException e)
      {
        e.setBean(bean);
        // The prefix locates the failing property inside the tree. For example, prefix
        // "users[bob]" and key "port" become "users[bob].port".
        String propKey = (keyPrefix.length() == 0) ? e.getPropertyKey() : (keyPrefix + '.' + e.getPropertyKey());
        e.setPropertyKey(propKey);
        throw e;
      }
    }
    else if (bean.getClass().getName().startsWith("com.evvador")){
      String warnmsg = "Class '"+bean.getClass().getName()+"' must implement Validator interface";
      log.warn(warnmsg);
      throw new ConfigurationException(warnmsg);
    }
    
    Class<? extends Object> beanclass = bean.getClass();
    Enumeration<Field> enumeration = this.fieldmap.elements();

    while (enumeration.hasMoreElements())
    {
      Field field = enumeration.nextElement();

      // Only fields whose declaring class is the bean's class or a supertype of it are visited.
      if (field.getDeclaringClass().isAssignableFrom(beanclass))
      {
        String fieldKey = (keyPrefix.length() == 0) ? field.getName() : (keyPrefix + '.' + field.getName());
        Object fieldValue = null;
        try
        {
          fieldValue = field.get(bean);
        }
        catch (Exception e)
        {
          ConfigurationException ce = new ConfigurationException("Error accessing to field " + field.getName()
              + ".", e);
          ce.setBean(bean);
          ce.setPropertyKey(fieldKey);
          throw ce;
        }

        if (fieldValue != null)
        {
          this.validate(fieldValue, fieldKey);
        }
      }
    }
  }

  /**
   * Validate a map. Validation is done on all value of the map
   * @param map Map to validate
   * @param keyPrefix Prefix to use to create a validation key
   * @throws ConfigurationException In case of problem
   */
  private void validateMap(Map<?, ?> map, String keyPrefix) throws ConfigurationException
  {
    if (log.isDebugEnabled()){
      log.debug("Start validating map "+map+" (keyPrefix="+keyPrefix+")");
    }
    for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      // Map keys must be Strings, because the cast fails otherwise. A prefix of "users" and the
      // key "bob" give "users[bob]".
      String beanKey = (String) entry.getKey();
      Object bean = entry.getValue();
      String fieldKey = keyPrefix + '[' + beanKey + ']';
      this.validate(bean, fieldKey);
    }
    if (log.isDebugEnabled()){
      log.debug("Map "+map+" validated (keyPrefix="+keyPrefix+")");
    }
  }
}

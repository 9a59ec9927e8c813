package com.evvador.spfab.core.configuration.support;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 *  Refreshes a properties file whose properties contain passwords in clear text, this class encodes all the passwords in Base64.
 *</p>
 *
 */
class CfgFilePasswordEncoder 
{
	
	private static final String pwdKeyEncodedSuffix = "Encoded";
	public static class TransportCryptingException extends Exception {
		private static final long serialVersionUID = 1L;
		public TransportCryptingException(String name, Exception e) {
			super(name);
		
		}
		
	}
	
	/**
	 * Properties with keys following this pattern are considered as containing a password.
	 * The values for such properties are stored encoded.
	 */
	private static final Set<String> pwdKeyPatterns = new TreeSet<String> (Arrays.asList(new String[] {"Password", "Passphrase"}));
	
	private static final Map<String, Long> refreshedFileMap = new HashMap<String, Long> (); 
	
		

	static final String ALGORITHM = "PBEWithMD5AndDES";
	static Base64 b64 = new Base64();
	static final char[] DEFAULTKEY = { 'c', 'h', 'a', 'n', 'g', 'e', '-', 'm', 'e'};
	static final int ITERATIONS = 1000;
	static SFLog log = SFLogFactory.getLog(CfgFilePasswordEncoder.class);
	static final String RCSID = "$Id: CfgFilePasswordEncoder.java 4754 2010-09-16 09:41:02Z devuser1 $";

	/**
	 * <p>
	 *  Decodes an (encoded) password.
	 *</p>
	 * @param encodedPwd the encoded value.
	 * @param encodedPwdPropName the name of the properties holding the encoded password.
	 * @param defDecodedPwd the default value of the password.
	 * @return the decoded value
	 * @throws IllegalConfigurationException when errors occur
	 */
	public static String decode(String encodedPwd, String encodedPwdPropName, String defDecodedPwd) throws IllegalConfigurationException 
	{
		final String me = "CfgFilePasswordEncoder.decode: ";
		if (log.isTraceEnabled()) 
		{
			log.trace("Entering " + me + " encodedPwd=" + maskString(encodedPwd) + ", defDecodedPwd=" + maskString(defDecodedPwd) + ", econdedPwdPropName=" + encodedPwdPropName);                                
		}
		
		String result = null;

		try 
		{
			if (encodedPwd != null && encodedPwd.length() != 0) {
				result = decryptBase64 (encodedPwd);
			} else {
				result = defDecodedPwd;
			}
		} catch (Exception e) 
		{
			final String errmsg = "Error: the property '" + encodedPwdPropName + "' does not contain a valid encoded password." ;
			IllegalConfigurationException ice = new IllegalConfigurationException (errmsg, e);
			ice.setPropertyKey(encodedPwdPropName);
			ice.setPropertyValue(encodedPwd);
			throw ice;
		}
		finally 
		{
			if (log.isTraceEnabled()) 
			{
				log.trace ("Exiting " + me);
			}
		}
		if (log.isTraceEnabled()) 
		{
			log.trace (me + " result=" + maskString(result) + 
					", encodedPwd=" + maskString(encodedPwd) + ", defDecodedPwd=" + maskString(defDecodedPwd) + ", econdedPwdPropName=" + encodedPwdPropName);                                

		}
		return result;
	}
	
	/**
	 * <p>
	 *    Decodes the Base64 text (parameter).
	 *</p>
	 * @param text
	 * @return the decoded value against the text.
	 */
	public static String decryptBase64(String text)
	{
		return new String(b64.decode(text.getBytes()));
	}
	
	/**
	 * <p>
	 *    Encodes the plaintext (parameter) in Base64.
	 *</p>
	 * @param plainText
	 * @return the encoded value against the plaintext.
	 */
	public static String encryptBase64(String plainText)
	{
		return new String(b64.encode(plainText.getBytes()));
	}
	

	/**
	 * <p>
	 * It is a test driver
	 *</p>
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		try
		{
			String y = encryptBase64("ExampleUsersayspassword");
			System.out.println("Encrypted: " + y);
			y = decryptBase64(y);
			System.out.println("Decrypted: " + y);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
 
	/**
	 * <p>
	 *  Refreshes the properties file with the given path encoding passwords.
	 *</p>
	 * @param cfgfile the configuration files to be encoded.
	 * @param spTmpDir the temporary directory(e.g. /<spxp-home/release/appl>/<space>/tmp)
	 * @throws IOException when recoverable errors occurs
	 */
	public static void refreshPropertiesFile (String cfgfile, String spTmpDir) throws IOException 
	{

		refreshPropertiesFile ( cfgfile, spTmpDir, pwdKeyPatterns, pwdKeyEncodedSuffix);

	}


	/**
	 * <p>
	 *  Decides whether a Password should be encoded or not.
	 *</p>
	 * @param cfgfile The properties file to be tested.
	 * @return <code>true</code> if and only if the properties file password needs to be encoded
	 * @throws IOException
	 */
	private static boolean areTherePwdToBeEncoded (String cfgfile) throws IOException 
	{
		final String me = "CfgFilePasswordEncoder.areTherePwdToBeEncoded: ";

		if (log.isTraceEnabled()) 
		{
			log.trace ("Entering " + me);
		}

		// default
		boolean result = false;
		
		FileInputStream fis = null;
		

		try 
		{
			Properties props = new Properties();
			fis = new FileInputStream (cfgfile);
			props.load(fis);
			for (Map.Entry<Object, Object> entry : props.entrySet()) 
			{
				String key = (String) entry.getKey();
				String password = (String) entry.getValue();
				if (isPasswordToEncode(key, pwdKeyPatterns, pwdKeyEncodedSuffix, password)) 
				{
					result = true;
					break;
				}
			}
		} 
		finally
		{
			if (fis != null) 
			{
				fis.close();
			}
			if (log.isTraceEnabled()) 
			{
				log.trace ("Exiting " + me);
			}

		}
		return result;
	}


	/**
	 * <p>
	 * Tells whether the struct {key, value} should or should not be transformed.
	 *</p>
	 * @param key 
	 * @param pwdKeyPatterns
	 * @param pwdKeyEncodedSuffix
	 * @param passwordValue
	 * @return <code>true</code> if and only if the struct should be "transformed" or else <code>false</code>.
	 */
	private static boolean isPasswordToEncode (String key, Set<String> pwdKeyPatterns, String pwdKeyEncodedSuffix, String passwordValue) 
	{
		if (Configurator.isEmpty(passwordValue)) 
		{
			return false;
		}

		if (key.contains(pwdKeyEncodedSuffix)) 
		{
			return false;
		}

		for (String keyPattern : pwdKeyPatterns) 
		{
			if (key.contains (keyPattern)) 
			{
				return true;
			}
		}
		return false;
	}





	
	private static String maskString(String x) {
		if ((x == null) || (x.equals(""))) {
			return "(empty)";
		}
		String mask = "**********************************************";
		// the mask never exceeds the length of the asterisk string
		return mask.substring(0, Math.min(x.length() - 1, mask.length()));
	}	
	
	
	
	static void refreshPropertiesFile (String cfgfile, String spTmpDir, Set<String> pwdKeyPatterns, String pwdKeyEncodedSuffix) throws IOException 
	{
		synchronized (CfgFilePasswordEncoder.class) 
		{
			final String me = "CfgFilePasswordEncoder.refreshPropertiesFile: ";
			if (log.isTraceEnabled()) 
			{
				log.trace ("Entering " + me);
			}
			BufferedReader reader = null;
			BufferedWriter writer = null;
			CfgFileLocker cfgFileLocker = null;
			File backup = new File(cfgfile + ".bak");

			try 
			{
				File targetFile = new File(cfgfile);

				cfgFileLocker = new CfgFileLocker(cfgfile, spTmpDir);
				cfgFileLocker.lock();

				// Check if file needs to be refreshed
				boolean needToBeRefreshed = areTherePwdToBeEncoded(cfgfile);

				if (!needToBeRefreshed) 
				{
					if (log.isInfoEnabled()) 
					{
						log.info(me + "File '" + cfgfile + "' has no password to be encoded");
					}
					return;
				}

				backup.delete();
				File orig = new File(cfgfile);
				boolean renamed = orig.renameTo(backup);
				if (! renamed) 
				{
					throw new IOException ("Failed the renaming of the file '" + cfgfile + "'");
				}

				MessageFormat messageFormat = new MessageFormat("{0}={1}");

				reader = new BufferedReader(new FileReader(backup));
				writer = new BufferedWriter (new FileWriter(cfgfile));
				String line = null;
				Set<String> pwdKeyAlreadyEncodedList = new TreeSet<String> ();

				while ((line = reader.readLine()) != null) 
				{
					Object[] parms = null;

					if (!line.startsWith("#")) {
						try {
							parms = messageFormat.parse(line);
						} 
						catch (ParseException e) {
							// nop
						}
					}

					if (parms == null) 
					{
						// not a property line
						writer.write(line);
						writer.newLine();
						continue;
					}

					String key = (String) parms[0];
					key = key.trim();
					final String password = (String) parms[1];

					if (pwdKeyAlreadyEncodedList.contains(key)) 
					{
						// Second occurence of the same password key.
						// Value already stored in previous loop.
						continue;
					}


					// Check whether this is a password key that doesnt contain the encoded suffix
					if (isPasswordToEncode(key, pwdKeyPatterns, pwdKeyEncodedSuffix, password)) 					
					{
						String pwdKeyEncoded = key + pwdKeyEncodedSuffix;
						pwdKeyAlreadyEncodedList.add(pwdKeyEncoded);



						try
						{

							String encodedPassword = encryptBase64 (password.trim());
							writer.write(key+"=");
							writer.newLine();
							writer.write(pwdKeyEncoded+"="+encodedPassword);
							writer.newLine();

						}
						catch (Exception e)
						{
							writer.write(key+"="+password.trim());
							writer.newLine();

							log.error("Cannot encode the password", e);    
						}


						continue;
					}

					// Not a password to be encoded: copy the line as it is
					writer.write(line);
					writer.newLine();
				}

				reader.close();
				writer.close();

				refreshedFileMap.put(cfgfile, targetFile.lastModified());
				// Kept when the rewrite fails: the backup then holds the only full copy
				backup.delete();

			} 
			finally
			{
				if (cfgFileLocker != null) 
				{
					try 
					{
						cfgFileLocker.release();
					} 
					catch (IOException e) 
					{
						log.error("Error releasing cfg file lock", e);
					}
				}
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e) 
					{
						log.error ("cannot close original file", e);
					}
				}
				if (writer != null) 
				{
					try
					{
						writer.close();	
					}
					catch (IOException e) 
					{
						log.error ("cannot close destination file", e);
					}

				}
				if (log.isTraceEnabled()) 
				{
					log.trace("Exiting " + me);	
				}
			}
		}
	}


}

/*
 * Reads and writes a single java.util.Properties bag from a config file and answers lookups by
 * key, falling back to built-in defaults when the file does not set a key. The bag and the file
 * name are static, so a load replaces the settings seen by every caller, and Save writes back to
 * whichever file was last loaded. Until a load runs the bag is empty and every lookup gets the
 * default or null.
 */
package org.callavik.HIPIE.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Utility class to manage properties stored in an jre property file
 *
 */

public class PropertyManager
{



	public static final String BASEDIR = "BASEDIR";
	public static final String REPOSITORIES = "REPOSITORIES";
	public static final String HPCC_CONNECTIONS = "HPCC_CONNECTIONS";
	public static final String TEMPLATEDIR = "TEMPLATE_DIR";
	public static final String SALT_DIR = "SALT_DIR";
	public static final String TEMP_DIR = "TEMP_DIR";
	public static final String DELETE_TEMP_FILES = "DELETE_TEMP_FILES";
	public static final String PUBLICDIR = "PUBLIC_DIR";


	/**
	 * Fallbacks consulted by GetProperty only when the loaded bag lacks the key; SALT_DIR has no
	 * entry here, so it stays null unless the file sets it.
	 */
	private static final HashMap<String, String> defaultProperties = new HashMap<String, String>();

	static
	{

		// Default directories are placed beside the location this class was loaded from
		String tempDir =  new File((new File(URI.create(PropertyManager.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent()), "temp").getAbsolutePath();
		defaultProperties.put(TEMP_DIR, tempDir);

		// Uses the same parent directory as TEMP_DIR; for a class loaded from /app/lib/x.jar these
		// resolve to /app/lib/temp and /app/lib/HIPIERepos.
		String baseDir =  new File((new File(URI.create(PropertyManager.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent()), "HIPIERepos").getAbsolutePath();
		defaultProperties.put(BASEDIR, baseDir);
		defaultProperties.put(TEMPLATEDIR, "composition_templates");
		defaultProperties.put(DELETE_TEMP_FILES, "true");
		defaultProperties.put(PUBLICDIR, "compositions_public");
		defaultProperties.put(REPOSITORIES, "{\"default\":{\"type\":\"file\",\"localdir\":\"DefaultHIPIERepo\"}}");

		defaultProperties.put(HPCC_CONNECTIONS, "{}");
	}

	private static String propertiesFile= "repositories.cfg";




// ****************************************************************************
//												Static members
// ****************************************************************************

	private static Properties propertyBag = new Properties();

	private static Logger logger = Logger.getLogger(PropertyManager.class);

// ****************************************************************************
//							Properties
// ****************************************************************************

	public static Properties Load() throws Exception
	{
		return LoadFromFile(propertiesFile);
	}

	public static Properties LoadFromFile(String propsfile) throws Exception
	{
		FileInputStream in =null;
		// The name is recorded before the open, so even a failed load changes what
		// GetPropertyFilename reports and where Save writes.
		propertiesFile = propsfile;


		// Open file
		try
		{
			in = new FileInputStream(propsfile);


		}
		catch(Exception e)
		{
			logger.error("Error opening properties file:" + e.getMessage());
			throw new Exception("Error Opening properties file " + propertiesFile + ":" + e.getMessage(), e);
		}

		try
		{
			propertyBag = new Properties();
			propertyBag.load(in);
			in.close();
		}
		catch(Exception e)
		{
			in.close();
			throw new Exception("Invalid Properties File " + propertiesFile + ":" + e.getMessage(), e);
		}


		return propertyBag;
	}

	public static String GetPropertyFilename()
	{
		return propertiesFile;
	}
	
	public static void Save() throws Exception
	{
		SaveToFile(propertiesFile);
	}



	public static Properties GetProperties()
	{
		return propertyBag;
	}

	public static String GetProperty(String propname)
	{
		// A value from the file wins over a default and is passed through Utility.StripQuotes;
		// defaults come back as stored; a key in neither gives null.
		if(propertyBag.containsKey(propname))
			return Utility.StripQuotes(propertyBag.getProperty(propname));
		else if(defaultProperties.containsKey(propname))
			return defaultProperties.get(propname);


		return null;
	}


	public static void SaveToFile(String propsfile) throws Exception
	{
		FileOutputStream fos = null;
		try
		{

			File propFile = new File (propsfile);
			File propFileBackup = new File (propsfile +".bak");
			// The previous file is copied to a .bak sibling, overwriting any older backup, before
			// the new contents are written.
			if(propFile.exists())
				Files.copy(propFile.toPath(), propFileBackup.toPath(), StandardCopyOption.REPLACE_EXISTING)   ;
			fos = new FileOutputStream(propsfile);
			// Properties.store writes the keys in no guaranteed order, with "save" as the header
			// comment.
			propertyBag.store(fos, "save");
			fos.flush();
		}
		catch(Exception e)
		{
			throw(new Exception("Error writing properties to " + propsfile + ":" + e.getMessage()));
		}
		finally
		{
			if(fos!=null)
				fos.close();
		}

	}
}

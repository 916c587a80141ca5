package org.callavik.HIPIE.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

/**
 * HPCC Utilities - Utility class to execute salt commands
 *
 */

public class HPCCUtility
{

	/**
	 * Execute salt to generate the ecl module
	 *
	 * @param spc - salt spc text
	 * @param option - optional salt command line option
	 * @param moduleLabel  - Module label
	 * @param saveTempFiles - Save temporary salt files for debugging?
	 *
	 * @return package holding the generated ecl, the salt command, the log and any salt errors,
	 *         or null when no spc is given
	 * @throws Exception if the configuration or the salt executable is missing, or salt cannot be run
	 *
	 */

	public static ECLPackage generateSaltMod(String spc, String option, String moduleLabel, Boolean saveTempFiles) throws Exception
	{
		// Allow no spc
		if(spc ==null || spc.length() == 0)
			return null;

		// Config Salt DIR
		String saltDirStr = PropertyManager.GetProperty(PropertyManager.SALT_DIR);

		if((saltDirStr== null) || (saltDirStr.length() == 0))
			throw new Exception ("Property " + PropertyManager.SALT_DIR + " Not found in config file " + PropertyManager.GetPropertyFilename() );

		// Config Temp DIR
		String tempDirStr = PropertyManager.GetProperty(PropertyManager.TEMP_DIR);

		if((tempDirStr== null) || (tempDirStr.length() == 0))
			throw new Exception ("Property " + PropertyManager.TEMP_DIR + " Not found in config file " + PropertyManager.GetPropertyFilename() );




		// -- Salt Proc --------------------------------------------------------

		File saltDir = new File(saltDirStr);

		File tempDir = new File(tempDirStr);

		if(!saltDir.exists())
			throw new Exception ("Salt directory + " + saltDir.getAbsolutePath() + " does not exist, cannot generate salt module ");

		if(!tempDir.exists())
			Files.createDirectory(tempDir.toPath());


		String procName = "salt";

		if(System.getProperty("os.name").startsWith("Windows") )
			procName = "salt.exe";

		File saltProc = new File(saltDir, procName);

		if(!saltProc.exists())
			throw new Exception ("Salt executable + " + saltProc.getAbsolutePath() + " does not exist");

		if(!saltProc.canExecute())
			throw new Exception ("You do not have execute rights on Salt executable + " + saltProc.getAbsolutePath() );


		// -- Temp Files ------------------------------------------------------

		String prefix = String.valueOf((new Date()).getTime())  + ".";

		File tempfilein = new File(tempDir, prefix + "in");

		File tempfileout = new File(tempDir, prefix + "out");

		File tempfilelog = new File(tempDir, prefix + "log");




		// -- Write the SPC ------------------------------------------------------
		try
		{
			Files.write(tempfilein.toPath(), spc.getBytes());
		}

		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception ("Error writing salt spc to temp file " + tempfilein.getAbsolutePath() + ": " + e.getMessage());
		}

		// -- Params ------------------------------------------------------------

		ArrayList<String> paramsAL = new ArrayList<String>();

		paramsAL.add(saltProc.getAbsolutePath());
		if(option != null)
			paramsAL.add(option);

		if(moduleLabel != null)
			paramsAL.add("-M" + moduleLabel);

		paramsAL.add("-e" + tempfilelog.getAbsolutePath());

		paramsAL.add(tempfilein.getAbsolutePath());


		String []params = new String[paramsAL.size()];
		paramsAL.toArray(params);

		// -- Execute ------------------------------------------------------------
		ProcessBuilder pb = new ProcessBuilder(params );
		ECLPackage results = new ECLPackage();
		results.setEclCommand(pb.command().toString());
		pb.redirectOutput(tempfileout);
		pb.directory(saltDir);
		Process p = pb.start();

		try
		{
			 Thread.sleep( 1000 );
		}
		catch ( InterruptedException ex )
		{
			Thread.currentThread().interrupt();
		}

		// Extract the Errors ---------------------------------------------------
		String errorText = "";
		InputStream in = null;
		BufferedReader br = null;
		try
		{
			in = p.getErrorStream();
			br = new BufferedReader(new InputStreamReader(in));
			String lineErr;
			while ((lineErr = br.readLine()) != null)
			{
				errorText = errorText + lineErr + "\r\n";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception ("Error reading salt errors:" + e.getMessage());
		}
		finally
		{
			try
			{
				if(br != null)
					br.close();
				if(in != null)
					in.close();

			}
			catch(Exception e)
			{

			}
		}

		if(errorText != null  &&  !errorText.equals(""))
			results.getCompileErrors().add(new HError(HError.ErrorType.HPCC, HError.ErrorCode.SALT_ERROR, errorText));

		// Extract the ECL generated --------------------------------------------
		String salt_mod = "";

		try
		{
			 salt_mod = new String(Files.readAllBytes(tempfileout.toPath()));
		}
		catch (IOException e)
		{
			errorText += "\n" + " ecl not compiled";
		}

		results.setPackagedEcl(salt_mod);



		Trace.Info(results.getEclCommand());



		// Salt may stop before it writes its log; its errors are kept all the same.
		String log = "";
		try
		{
			log = new String(Files.readAllBytes(tempfilelog.toPath()));
		}
		catch (IOException e)
		{
		}
		results.setLog(log);

		// Delete or Return   --------------------------------------------
		if(errorText.equals("") && !salt_mod.equals(""))
		{
			if(!saveTempFiles)
			{
				Files.delete(tempfilein.toPath());
				Files.delete(tempfileout.toPath());
				Files.delete(tempfilelog.toPath());

			}
		}

		return results;

	}

}

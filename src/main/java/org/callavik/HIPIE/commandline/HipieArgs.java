/*
 * Holds the HIPIE command-line options, filled in by args4j through the @Option setters and read
 * through the getters by CommandLineService to pick a mode. The setters for input and config files
 * reject a path that does not exist or is not a regular file by throwing instead of storing it.
 * Unset file and name options stay null, which the caller reads as "not requested". The source
 * defaults to commandline, the username to HIPIE, and the flags to false.
 */
package org.callavik.HIPIE.commandline;

import java.io.File;

import org.kohsuke.args4j.Option;

public class HipieArgs 
{
	/**
	 * Each file stays null until its option is given; outputFile is the only one set without an
	 * existence check.
	 */
	private File compFile,contractECLFile,validationFile,validationCompFile,outputFile,configFile;
	private String moduleName;
  /**
   * These are initialised to false so that isVerbose, isHelp and toString see false rather than
   * null when the option is absent.
   */
  private Boolean help=false, verbose=false, refresh=false;  
  /**
   * CommandLineService compares the source with this value to decide the error prefix and whether
   * to print usage on failure.
   */
  public static String ECL_IDE_SOURCE="eclide";
  public static String SALT_SOURCE="salt";
  public static String DEFAULT_USER="HIPIE";
  public static String COMMAND_LINE_SOURCE="commandline";
  private String source=COMMAND_LINE_SOURCE;
  private String importClustername;
  private String username;
	
  
  @Option(name="-c",usage="Filename of Composition File to process")
  public void setCompositionFile(File file) throws Exception   {
    // The path must already exist as a regular file; a directory or a missing path is rejected
    // with an Exception.
    if (file.exists() && file.isFile())
      compFile =file;
    else
      throw new Exception("File "+file.getAbsolutePath()+" does not exist");
  }
	
	@Option(name="-ce",usage="Contract filename to generate ECL for")
  public void setContractECLFile(File file) throws Exception   {
    if (file.exists() && file.isFile())
      contractECLFile =file;
    else
      throw new Exception("File "+file.getAbsolutePath()+" does not exist");
  }
	
	@Option(name="-modname",usage="Module Name to use in ECL generated for a Contract")
  public void setModuleName(String value) throws Exception   {
				moduleName=value;
  }
  
	  
  @Option(name="-source",usage="The source of the HIPIE request. this determines error output format, etc. Current valid values are 'eclide' and 'commandline'")
  public void setSource(String value) throws Exception   {
    // Only commandline, salt and eclide are stored; null or any other value throws, so salt is
    // accepted even though the usage text lists two values.
    if (value!=null && (COMMAND_LINE_SOURCE.equals(value) || SALT_SOURCE.equals(value) || ECL_IDE_SOURCE.equals(value)))
      source=value;
    else
      throw new Exception("Invalid source value"+value);
  }

  
  @Option(name="-o",usage="Filename to output generated ECL to")
  public void setOutputFile(File file) throws Exception  {
    // No existence check is made here, since the output may be a new file that the caller creates
    // with Files.write.
    this.outputFile=file;
  }
  
  @Option(name="-verbose",usage="Log verbose messages during processing")
  public void setVerbose(Boolean value) throws Exception   {
    this.verbose=value;
  }
  
  @Option(name="-help",usage="How to use the HIPIE command-line")
  public void help(Boolean value) {
    this.help=value;
  }
  @Option(name="-refresh",usage="Refresh repositories and contract plugins")
  public void refresh(Boolean value){
    this.refresh=value;
  }
    
  @Option(name="-config",usage="config file defining HIPIE repositories")
  public void setConfigFile(File file) throws Exception   {
    if (file.exists() && file.isFile())
      configFile =file;
    else
      throw new Exception("File "+file.getAbsolutePath()+" does not exist");
  }
  
	
  
  @Option(name="-v",usage="Filename of Dude File to validate")
  public void setValidationDudeFile(File file) throws Exception   {
    if (file.exists() && file.isFile())
      validationFile =file;
    else
      throw new Exception("File "+file.getAbsolutePath()+" does not exist");
  }

  public File getValidationDudeFile()   {
    return this.validationFile;
  }
    
  @Option(name="-vcomp",usage="Filename of Composition File to validate")
  public void setValidationCompFile(File file) throws Exception   {
    if (file.exists() && file.isFile())
      validationCompFile =file;
    else
      throw new Exception("File "+file.getAbsolutePath()+" does not exist");
  }

  public File getValidationCompFile()   {
    return this.validationCompFile;
  }
  
  public Boolean isRefresh()   {
    return this.refresh;
  }
  
  public File getOutputFile()   {
    return this.outputFile;
  }
  public File getCompositionFile()   {
    return compFile;
  }
    
  public File getConfigFile()  {
   // Returns null when -config was not given, and run passes that null straight to
   // HIPIEFactory.getService.
   if (this.configFile!=null)
      return configFile;
    else
      return null;
  }

  public Boolean isVerbose()   {
    return this.verbose;
  }
    
  public Boolean isHelp()   {
    return this.help;
  }
  
  @Override
  public String toString(){
    // Only -c, -o, -v, -ce, -modname, -verbose and -help are listed; other options such as
    // -config, -vcomp, -source, -import and -user are left out.
    StringBuffer sb=new StringBuffer();
    if (compFile!=null)
      sb.append(" -c: "+(compFile.getAbsolutePath()));
    if (outputFile!=null)
      sb.append(" -o: "+outputFile.getAbsolutePath());
    if (validationFile!=null)
      sb.append(" -v: "+validationFile.getAbsolutePath());
    if (contractECLFile!=null)
      sb.append(" -ce: "+contractECLFile.getAbsolutePath());
    if (moduleName!=null)
			sb.append(" -modname: "+moduleName);
    if (verbose)
      sb.append(" -verbose");
    if (help)
      sb.append(" -help");
    return sb.toString();
  }

  public String getSource()   {    return source;  }


  public String getImportClustername()   {    return importClustername;  }

  
  @Option(name="-import",usage="Name of the HPCC Cluster defined in repositories.cfg to import the generated ecl to")
  public void setImportClustername(String importClustername)   {    this.importClustername = importClustername;  }

  /**
   * Falls back to DEFAULT_USER when -user is absent, so callers always receive a non-null name.
   */
  public String getUsername()   {  if (username==null) return DEFAULT_USER; else return username;  }

  @Option(name="-user",usage="User generating composition")
  public void setUsername(String username)   {    this.username = username;  }

	public File getContractECLFile() {
		return contractECLFile;
	}

	public String getModuleName() {
		return moduleName;
	}


}

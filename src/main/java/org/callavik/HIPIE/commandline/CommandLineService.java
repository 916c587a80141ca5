/*
 * Runs HIPIE from the command line: it parses the arguments into HipieArgs and picks a single mode
 * from whichever input file was given. The modes are, in order of precedence, checking a DUD file,
 * generating ECL for a contract, checking a composition, and generating ECL for a composition,
 * which may then be imported into a legacy HPCC repository. All results and errors go through
 * Trace. Exceptions are caught and logged, and run returns early instead of rethrowing. When the
 * source is the ECL IDE, error lines carry a file(0,0):error prefix.
 */
package org.callavik.HIPIE.commandline;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionInstance;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEOutputString;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.HPCCManager;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.callavik.HIPIE.utils.ErrorBlock;
import org.callavik.HIPIE.utils.HError;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.callavik.HIPIE.utils.Trace;
import org.kohsuke.args4j.CmdLineParser;

public class CommandLineService {
  
  /**
   * run holds all the logic; main only passes the array on, so run can also be called directly
   * with an argument array.
   */
  public static void main(String[] args)  {
    run(args);
  }
  
  public static void run(String[] args)   {
    
    HipieArgs hargs=new HipieArgs();
    // Stays empty for the commandline and salt sources, so their error messages carry no file
    // prefix.
    String eclprepend="";
    CmdLineParser parser=new CmdLineParser(hargs);
    
    try{
      parser.parseArgument(args); 
    } catch (Exception e)   {
      // A placeholder filename is used here because the source and file options are unknown until
      // parsing succeeds.
      Trace.Error("filename(0,0):error H"+HError.ErrorCode.UNCAUGHT_EXCEPTION.getNumVal()+":Error parsing args "+StringUtils.join(args," ")+":"+e.getMessage());      
      return;
    }
    
    

 
    //for the ECL IDE, errors are prefixed with file(0,0):error <code>: so they are reported against the source file
    if (HipieArgs.ECL_IDE_SOURCE.equals(hargs.getSource()))   {   
      String file="unknown file";
      // The composition file is preferred over the DUD file for the prefix; the other modes fall
      // back to "unknown file".
      if (hargs.getCompositionFile()!=null) file=hargs.getCompositionFile().getAbsolutePath();
      else if (hargs.getValidationDudeFile()!=null) file=hargs.getValidationDudeFile().getAbsolutePath();
      eclprepend=file+"(0,0):error "+HError.ErrorCode.UNCAUGHT_EXCEPTION.getNumVal()+":";
    }

    try	{      
      // The level is reset on every run; at ERROR, Info messages appear only when -verbose raises
      // it.
      Trace.setLevel(Trace.TraceLevel.ERROR);
      if (hargs.isVerbose()) 
        Trace.setLevel(Trace.TraceLevel.INFO);
      
      
      if (hargs.isHelp())   {
        parser.printUsage(Trace.infoout);
        return;
      }
      
      
      // At least one of the four input options is required, otherwise nothing would run.
      if (hargs.getCompositionFile()==null && hargs.getValidationCompFile()==null && hargs.getValidationDudeFile()==null && hargs.getContractECLFile()==null) 	{
        Trace.Error(eclprepend+"A validation file, contract ecl file or composition file must be specified. For information on using HIPIE, use the -help arg.");
        if (hargs.isVerbose())
          parser.printUsage(Trace.infoout);
        return;
      } else if ( (hargs.getCompositionFile()!=null && hargs.getImportClustername()== null || hargs.getContractECLFile()!=null) && hargs.getOutputFile()==null) {
        Trace.Error(eclprepend+"An output file must be specified for the generated ECL.");
        parser.printUsage(Trace.infoout);
        return;
      }

      // Only one branch runs, so when several inputs are given, -v wins over -ce, which wins over
      // -vcomp, which wins over -c.
      if (hargs.getValidationDudeFile()!=null)
        try	{
          Trace.Info("Validating file "+hargs.getValidationDudeFile().getAbsolutePath());
          Contract cn = new Contract("test", hargs.getValidationDudeFile());
          ErrorBlock err=cn.getParseErrors();
          if (err.size()==0 && hargs.isVerbose())
            Trace.Info(hargs.getValidationDudeFile().getAbsolutePath()+" is a valid DUD file.");
          // The ECL-formatted errors go to the error stream, while the plain form is logged at
          // info level and so shows only with -verbose.
          if (err.size()>0)   {
            Trace.Error(err.toECLErrorString());
            Trace.Info(err.toString());
          }
        } catch (Exception e) {
          Trace.Error(eclprepend+"Uncaught Exception parsing DUD file "+hargs.getValidationDudeFile().getAbsolutePath()+":"+e.getMessage());
          if (hargs.isVerbose())
            e.printStackTrace(Trace.errorout);    
        }	else if (hargs.getContractECLFile()!=null) {
          Trace.Info("Validating file "+hargs.getContractECLFile().getAbsolutePath());
          try	{
            Contract cn = new Contract("test", hargs.getContractECLFile());
            ErrorBlock err=cn.getParseErrors();
            if (err.size()==0 &&hargs.isVerbose())
              Trace.Info(hargs.getContractECLFile().getAbsolutePath()+" is a valid DUD file.");
            if (err.size()>0)
              Trace.Error(err.toECLErrorString());
          } catch (Exception e) {
            Trace.Error(eclprepend+"Uncaught Exception parsing DUD file "+hargs.getContractECLFile().getAbsolutePath()+":"+e.getMessage());
            if (hargs.isVerbose())
              e.printStackTrace(Trace.errorout);    
          }
          // This is a separate try, so ECL is still generated after parse errors or a parse
          // exception above.
          try {
            HIPIEService hs=HIPIEFactory.getInstance().getService(hargs.getConfigFile());
            Trace.Info("Generating ECL for contract...");
            HIPIEOutputString hos= hs.getContractECL(hargs.getModuleName(), hargs.getContractECLFile(), hargs.getUsername());
            String allecl=hos.getAllECL(hs.getRepositoryManager().getDefaultRepository());
            String actionecl=hos.getActionECL(hos.getServices().size() > 0, false);
            // The action file sits beside the output with an "actions_" prefix, so /tmp/out.ecl
            // gives /tmp/actions_out.ecl; for a bare "out.ecl", getParent is null and the
            // File(String, String) constructor yields "actions_out.ecl" in the working directory.
            File actionfilename = new File(hargs.getOutputFile().getParent(), "actions_" + hargs.getOutputFile().getName());
            // getBytes uses the platform default charset, and Files.write creates the file or
            // truncates an existing one.
            Files.write(new File(hargs.getOutputFile().getAbsolutePath()).toPath(), allecl.getBytes());
            Files.write(new File(actionfilename.getAbsolutePath()).toPath(), actionecl.getBytes());
            Trace.Info("Wrote all ECL to "+hargs.getOutputFile().getAbsolutePath()+"\n");
            Trace.Info("Wrote action ECL to "+actionfilename.getAbsolutePath()+"\n");
            hos.close();
            
          } catch (Exception e) {
            Trace.Error(eclprepend+"Uncaught Exception generating ECL for DUD file "+hargs.getContractECLFile().getAbsolutePath()+":"+e.getMessage());
            if (hargs.isVerbose())
              e.printStackTrace(Trace.errorout);    
          }
        }
      else if (hargs.getValidationCompFile()!=null){
        Trace.Info("Validating file "+hargs.getValidationCompFile().getAbsolutePath());
        try	{
          HIPIEService hs=HIPIEFactory.getInstance().getService(hargs.getConfigFile());
          Composition cn = new Composition("test", hargs.getValidationCompFile(),hs.getContractBrowser(),hs.getHpccManager());
          ErrorBlock err=cn.getParseErrors();
          if (err.size()==0 && hargs.isVerbose())
            Trace.Info(hargs.getValidationCompFile().getAbsolutePath()+" is a valid Composition file.");
          else if (err.size()>0)   {
            Trace.Error(err.toECLErrorString());
            Trace.Info(err.toString());
            // Returning here means validate only runs on a composition that parsed without errors.
            return;
          }
          err=cn.validate();
          if (err.size()>0)   {
            Trace.Error(err.toECLErrorString());
            Trace.Info(err.toString());
          }
        } catch (Exception e) {
          Trace.Error(eclprepend+"Uncaught Exception parsing DUD file "+hargs.getValidationCompFile().getAbsolutePath()+":"+e.getMessage());
          if (hargs.isVerbose())
            e.printStackTrace(Trace.errorout);    
        }	

      } else if (hargs.getCompositionFile()!=null) {
        // These are declared outside the try so the second try can use them; the first try returns
        // on any failure, so they are set by then.
        Composition cmp=null;
        HIPIEService hs=null;
        try	{
          if (hargs.getConfigFile()==null)
            Trace.Info("null config file");
          else
            Trace.Info("config file:"+hargs.getConfigFile().getAbsolutePath());
          hs=HIPIEFactory.getInstance().getService(hargs.getConfigFile());
          cmp= hs.createComposition("test", "default");
          cmp.setFileName(hargs.getCompositionFile().getAbsolutePath());
          cmp.read();
          ErrorBlock err=cmp.getParseErrors();
          // Parse and validation errors are merged so that both kinds are reported in one pass.
          err.addAll(cmp.validate());
          if (err.size()>0)   {
            Trace.Error(err.toECLErrorString());
            Trace.Info(err.toString());
            return;
          }
          
        } catch (Exception e) {
          Trace.Error(eclprepend+"Uncaught exception generating ECL:"+e.getMessage());
          if (hargs.isVerbose())
            e.printStackTrace(Trace.errorout);    
          return;
        }
        try	{
          // One instance serves both the file output and the import below.
          CompositionInstance ci = new CompositionInstance(cmp, hargs.getUsername());
          if (hargs.getOutputFile()!=null)   {
            HIPIEOutputString t=new HIPIEOutputString();
            t.setUsername(hargs.getUsername());
            Trace.Info("Generating ECL for composition...");
            ci.generateECL(t);
            String allecl=t.getAllECL(hs.getRepositoryManager().getDefaultRepository());
            
            Files.write(new File(hargs.getOutputFile().getAbsolutePath()).toPath(), allecl.getBytes());
            Trace.Info("Wrote ECL to "+hargs.getOutputFile().getAbsolutePath()+"\n");
            
            t.close();
          }
          if (hargs.getImportClustername()!=null)  {
            // The repository and HPCC managers are built from the config file path, not taken from
            // hs.
            RepositoryManager rm=new RepositoryManager(hargs.getConfigFile().getAbsolutePath(),true);
            HPCCManager hm = new HPCCManager(hargs.getConfigFile().getAbsolutePath());
            HPCCConnection conn=hm.getConnection(hargs.getImportClustername());
            if (conn==null)   {
              // Throwing sends the failure to the catch below, which reports it as "Error
              // generating ECL: " plus this message.
              throw new Exception("Cannot import generated ECL to "+hargs.getImportClustername()+". No HPCC Cluster with this label exists in config file"+ hargs.getConfigFile().getAbsolutePath());
            }
            Trace.Info("Importing ecl to HPCC Cluster " + conn.toString());
            try	{
              conn.testConnection();
            } catch (Exception e) {
              throw new Exception("Connection to "+hargs.getImportClustername()+" failed:"+e.getMessage());
            }
            // Import is supported only for a legacy repository, meaning one where the attributes
            // service was found on the connection.
            if (conn.isLegacyFlag() ==false)
              throw new Exception("Cannot import ECL. Connection "+hargs.getImportClustername()+ " is not a legacy HPCC Repository; wsAttributes service not found on port "+conn.getAttributesPort());
            else	{
              // A fresh output object is used, so the ECL is generated again here, not reused from
              // the file output above.
              HIPIEOutputString hso=new HIPIEOutputString();
              hso.setUsername(hargs.getUsername());
              ci.generateECL(hso);
              rm.writeECLToRepository(rm.getDefaultRepository(), conn, cmp.getECLModuleFilename(hargs.getUsername()), hso.getAllECL(rm.getDefaultRepository()));
              hso.close();
              Trace.Info("Wrote ECL to Default repository .mod file "+cmp.getECLModuleFilename(hargs.getUsername())+" and imported it to legacy HPCC repository "+hargs.getImportClustername()+"("+conn.getUrl()+")");
            }
          }
          
        } catch (Exception e) {
          Trace.Info("failed.\n");
          if (hargs.isVerbose())
            e.printStackTrace(Trace.errorout);	
          // The message is appended only when non-null, so the output never ends in ": null".
          String errstr=eclprepend+"Error generating ECL";
          if (e.getMessage()!=null)
            errstr=errstr+": "+e.getMessage();
          Trace.Error(errstr);
          return;
        }
      }
    } 
    catch(Exception e)          {
      Trace.Error(eclprepend+e.getMessage());
      // Usage text is left out for the ECL IDE source, so its output holds only the error line.
      if (hargs.getSource().equals(HipieArgs.ECL_IDE_SOURCE)==false)
        parser.printUsage(Trace.errorout);
      return;
    }
  }
}

/*
 * Keeps one shared factory that caches HIPIEService objects by config file path, creating each on
 * first request and wrapping any creation failure.
 */
package org.callavik.HIPIE;

import java.io.File;
import java.util.HashMap;

public class HIPIEFactory
{
  private static HIPIEFactory instance = new HIPIEFactory();
  private HashMap<String, HIPIEService> services;
	
	public static HIPIEFactory getInstance() {
		return instance;
	}
		
	public HIPIEService getService(File cfgfile) throws Exception {
		if (cfgfile==null) {
			return getService((String) null);
		} else {
			return getService(cfgfile.getAbsolutePath());
		}
	}
	
	public HIPIEService getService() throws Exception {
		return getService((String) null);
	}
	
	/**
	 * A missing file throws before anything is cached. A null path never counts as cached, so each
	 * null request builds a new service that replaces the null-keyed entry.
	 */
	public HIPIEService getService(String cfgfile) throws Exception {
		if (services == null) {
			services = new HashMap<String, HIPIEService>();
		}
		if (cfgfile!=null && !(new File(cfgfile).exists())) {
			throw(new Exception("Unable to find the config file "+ (new File(cfgfile)).getAbsolutePath()));
		}
		if (cfgfile == null || !services.containsKey(cfgfile))
			try {
				HIPIEService svc = new HIPIEService(cfgfile);
				services.put(cfgfile, svc);	
			} catch (Exception e) {
				throw(new Exception(e.getMessage() + ". Unable to create HIPIE Service.", e));
			}
		
		return services.get(cfgfile);
	}
  
}

package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.utils.ECLPackage;
import org.callavik.HIPIE.utils.HPCCUtility;
import org.callavik.HIPIE.utils.PropertyManager;

/**
 * A GENERATES section marked "SALT(method, basefile)": its template is a SALT spec, and the module
 * SALT makes from it goes to the SALT section of the output. basefile names the input property
 * that holds the base file.
 */
public class GenerateSALTElement extends GenerateElement {
	private String method;
	private String baseFile;

	public GenerateSALTElement(String method, String baseFile, String template) {
		super("SALT", template);
		this.method = method;
		this.baseFile = baseFile;
	}

	public String getMethod() {
		return method;
	}

	public String getBaseFile() {
		return baseFile;
	}

	/**
	 * Runs SALT on the filled spec; its errors are thrown, its module is written.
	 */
	@Override
	public void generate(ContractInstance ci, HIPIEOutput o) throws Exception {
		boolean keep = !"true".equalsIgnoreCase(PropertyManager.GetProperty(PropertyManager.DELETE_TEMP_FILES));
		ECLPackage pkg = HPCCUtility.generateSaltMod(fill(ci), null, ci.getName() + "_SALT", keep);
		if (pkg == null)
			return;
		if (pkg.getCompileErrors().size() > 0)
			throw new Exception("SALT failed for " + ci.getName() + ": " + pkg.getCompileErrors().toString());
		o.write(pkg.getPackagedEcl(), 0);
	}
}

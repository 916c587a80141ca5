package org.callavik.HIPIE;

import java.io.File;

import org.callavik.HIPIE.base.HIPIEElement;

/**
 * A contract file found in a repository; the contract is read when first asked for.
 */
public class ContractElement extends HIPIEElement {
	Contract contract = null;

	public ContractElement(String name, File f, String repo) {
		super(name, f.getAbsolutePath(), repo);
	}
}

/*
 * Reads a composition with the contract reader's handlers and adds the handling of INSTANCE
 * clauses, each looked up through the browser and added to the composition before its properties
 * are set.
 */
package org.callavik.HIPIE;

import java.util.LinkedHashMap;

import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.utils.HError;

/**
 * Reads a composition: its "KEY v1,v2;" properties and each "INSTANCE a.b.Name(ID) key=value
 * ... END" as an instance of the contract of that canonical name.
 */
public class CompositionReader extends ContractReader {
	private Composition composition;
	private ContractBrowser contractBrowser;

	public CompositionReader(Composition cmp, ContractBrowser cb) {
		super(cmp);
		// Earlier instances are dropped so a second read does not duplicate them.
		cmp.getContractInstances().clear();
		this.composition = cmp;
		this.contractBrowser = cb;
	}

	@Override
	public void exitInstance(DudeParser.InstanceContext ic) {
		String cname = ic.WORD(0).getText();
		Contract c = null;
		try {
			// With no browser the contract counts as not found.
			c = contractBrowser == null ? null : contractBrowser.getContract(cname);
		} catch (Exception e) {
			composition.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, "Contract " + cname + " could not be read: " + e.getMessage(), "", context(ic));
			return;
		}
		if (c == null) {
			composition.addParseError(HError.ErrorCode.CONTRACT_NOT_FOUND, "Contract " + cname + " not found", "", context(ic));
			return;
		}
		ContractInstance ci = new ContractInstance(c, context(ic));
		ci.setName(ic.WORD(1).getText());
		composition.addContractInstance(ci);
		// A key written twice keeps its first place and its last values.
		LinkedHashMap<String, String[]> props = new LinkedHashMap<String, String[]>();
		for (DudeParser.IpropContext p : ic.iprop())
			props.put(p.WORD().getText(), values(p.values()));
		// Property errors join the composition's parse errors; the instance stays added.
		composition.getParseErrors().addAll(ci.setAllProperties(props));
	}
}

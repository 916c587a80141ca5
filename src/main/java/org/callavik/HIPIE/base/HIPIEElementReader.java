/*
 * Walks a DUD parse tree and copies a file's NAME and VERSION into the HIPIEElement that a browser
 * keeps for it.
 */
package org.callavik.HIPIE.base;

import org.callavik.HIPIE.antlr4.DudeBaseListener;
import org.callavik.HIPIE.antlr4.DudeParser;
import org.callavik.HIPIE.utils.Utility;

/**
 * Takes a file's NAME and VERSION from its top-level properties into its HIPIEElement.
 */
public class HIPIEElementReader extends DudeBaseListener {
	private HIPIEElement element;

	public HIPIEElementReader(HIPIEElement element) {
		this.element = element;
	}

	@Override
	public void exitProperty(DudeParser.PropertyContext p) {
		// Only properties whose parent is an item count, and a property with no values is skipped.
		if (!(p.getParent() instanceof DudeParser.ItemContext) || p.values() == null)
			return;
		// Only the first value is kept, with its quotes removed.
		String v = Utility.StripQuotes(p.values().value(0).getText());
		if (p.WORD().getText().equals("NAME"))
			element.setName(v);
		else if (p.WORD().getText().equals("VERSION"))
			element.setVersion(v);
	}
}

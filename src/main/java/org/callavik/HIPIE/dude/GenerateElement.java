package org.callavik.HIPIE.dude;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEOutput;
import org.callavik.HIPIE.base.Parsable;

/**
 * The GENERATES section of a contract: an ECL template in which each %name% of a contract element
 * stands for the instance's formatted value of that element. Its header line names the kind,
 * e.g. "GENERATES INLINE".
 */
public class GenerateElement extends Parsable {
	private static final Pattern PROPERTY = Pattern.compile("%([A-Za-z_][A-Za-z0-9_]*)%");

	protected String kind;
	protected String template;

	public GenerateElement(String kind, String template) {
		this.kind = kind;
		this.template = template;
	}

	/**
	 * The template with every %name% that names an element of the instance's contract replaced by
	 * ci.getFormatted(name); other text stays as it is.
	 */
	public String fill(ContractInstance ci) throws Exception {
		Matcher m = PROPERTY.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String rep = m.group();
			if (ci.getContract().getElement(m.group(1)) != null) {
				rep = ci.getFormatted(m.group(1));
				rep = rep == null ? "" : rep;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void generate(ContractInstance ci, HIPIEOutput o) throws Exception {
		for (String line : fill(ci).split("\n"))
			if (!line.trim().isEmpty())
				o.write(line.trim(), 1);
	}
}

package org.callavik.HIPIE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.base.Parsable;
import org.callavik.HIPIE.utils.Utility;

/**
 * Named property values, each a list of strings. A new instance is named "Ins" and a number
 * counted since the last reset(), so reading the same text again gives the same names.
 */
public class Instance extends Parsable {
	private static int counter = 0;

	protected Map<String, String[]> pl = new LinkedHashMap<String, String[]>();

	public Instance() {
		name = "Ins" + (++counter);
	}

	public static void reset() {
		counter = 0;
	}

	/**
	 * A single value as it is; several joined with commas.
	 */
	public String get(String key) {
		String[] v = pl.get(key);
		if (v == null || v.length == 0)
			return null;
		return v.length == 1 ? v[0] : StringUtils.join(v, ",");
	}

	public String[] getArray(String key) {
		return pl.get(key);
	}

	public void set(String key, String value) {
		pl.put(key, new String[] { value });
	}

	public void set(String key, String[] value) {
		pl.put(key, value);
	}

	public Map<String, String[]> getProps() {
		return pl;
	}

	/**
	 * Values as the DUD grammar reads them back: null as empty, and quoted unless a plain word.
	 */
	public static String[] PrepOutputString(String[] values) {
		if (values == null)
			return new String[0];
		String[] r = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			String v = values[i] == null ? "" : values[i];
			r[i] = v.isEmpty() || v.matches("-?[A-Za-z0-9_.^|$#@*]+") ? v : Utility.AddQuotes(v, true);
		}
		return r;
	}
}

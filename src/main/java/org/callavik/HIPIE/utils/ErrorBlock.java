package org.callavik.HIPIE.utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A list of errors, printed in the ECL error form, as text or as HTML.
 */
public class ErrorBlock extends ArrayList<HError> {
	private static final long serialVersionUID = 1L;

	/**
	 * Elements that do no validation give null; that adds nothing.
	 */
	public boolean addAll(ErrorBlock eb) {
		return eb != null && super.addAll(eb);
	}

	public String toECLErrorString() {
		StringBuilder sb = new StringBuilder();
		for (HError e : this) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(e.toECLErrorString());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (HError e : this)
			sb.append(e.toString()).append("\n");
		return sb.toString();
	}

	public String toHtmlErrorString() {
		StringBuilder sb = new StringBuilder("<ul>");
		for (HError e : this)
			sb.append("<li>").append(StringEscapeUtils.escapeHtml4(e.getMessage())).append("</li>");
		return sb.append("</ul>").toString();
	}
}

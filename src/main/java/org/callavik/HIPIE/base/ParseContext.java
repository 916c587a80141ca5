package org.callavik.HIPIE.base;

/**
 * Where a parsed item stands in its source text: 1-based line, 0-based column, and the line's text.
 */
public class ParseContext {
	private int lineNum = 0;
	private int colNum = 0;
	private String parsedText = null;

	public int getLineNum() {
		return lineNum;
	}

	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public void setParsedText(String parsedText) {
		this.parsedText = parsedText;
	}
}

package org.callavik.HIPIE.base;

import org.callavik.HIPIE.utils.HError;

/**
 * Anything read from a DUD or composition file: it has a name, a place in its file, and makes
 * errors that carry that place.
 */
public class Parsable {
	// Public: VisualElement reads the name of its basis output directly.
	public String name = null;
	protected ParseContext ctx = null;
	protected HError.SourceType sourceType = null;
	protected String fileName = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSourceType(HError.SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public ParseContext getParseContext() {
		return ctx;
	}

	public void setParseContext(ParseContext ctx) {
		this.ctx = ctx;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public HError createError(HError.ErrorType type, HError.ErrorCode code, String message) {
		HError err = new HError(type, code, message);
		err.setFilename(getFileName());
		err.setSourceType(sourceType);
		if (ctx != null) {
			err.setLine(ctx.getLineNum());
			err.setCol(ctx.getColNum());
		}
		return err;
	}
}

package org.callavik.HIPIE.utils;

/**
 * One error: its kind, its numbered code, the message, and the file and place it was found in.
 */
public class HError {

	public enum ErrorType {
		VALIDATE, SYSTEM, HPCC, PARSE
	}

	public enum SourceType {
		COMPOSITION, CONTRACT, CONTRACTINSTANCE
	}

	public enum ErrorCode {
		UNCAUGHT_EXCEPTION(1000),
		ANTLR_SYNTAXERROR(1001),
		FILE_READ_ERROR(1002),
		INIT_ERROR(1003),
		DUPLICATE_INPUT(1010),
		PROPERTY_NOT_FOUND(1011),
		REQUIRED_PROPERTY(1012),
		INVALID_PROPERTY_VALUE(1013),
		INVALID_NUMBER(1014),
		INVALID_RANGE(1015),
		INVALID_ENABLE(1016),
		INVALID_OUTPUT_BASE(1017),
		INVALID_OUTPUT_APPEND_FLAG(1018),
		INVALID_X_Y_Z(1020),
		INVALID_LABEL_VALUE(1021),
		INVALID_QUALIFIER_FIELD(1022),
		INVALID_VIZ_OUTPUT_FIELD(1023),
		CONTRACT_NOT_FOUND(1030),
		SALT_ERROR(1040);

		private final int numVal;

		ErrorCode(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}

	private ErrorType type;
	private ErrorCode code;
	private String message;
	private String filename = null;
	private SourceType sourceType = null;
	private int line = 0;
	private int col = 0;
	private String additional = "";

	public HError(ErrorType type, ErrorCode code, String message) {
		this.type = type;
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}

	/**
	 * The ECL error form, for example "/a/b.dud(3,4):error H1001:message".
	 */
	public String toECLErrorString() {
		return (filename == null ? "" : filename) + "(" + line + "," + col + "):error H" + code.getNumVal() + ":" + message;
	}

	@Override
	public String toString() {
		String s = type + " " + code + " (H" + code.getNumVal() + ") in " + (filename == null ? "" : filename)
				+ " line " + line + ", column " + col + ": " + message;
		if (additional != null && !additional.isEmpty())
			s += "\n" + additional;
		return s;
	}
}

package org.callavik.HIPIE.dude;

import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.utils.ErrorBlock;

/**
 * The sub-options of an option, such as the options given inside LINK(...). It holds them as an
 * element holds its options, so getOption and optionsToJSON work on them.
 */
public class OptionList extends Element {

	public ErrorBlock validate() {
		return new ErrorBlock();
	}

	public ErrorBlock validate(String value, ContractInstance ci) {
		return new ErrorBlock();
	}

	public ErrorBlock validate(String[] value, ContractInstance ci) {
		return new ErrorBlock();
	}

	public ErrorBlock validate(RecordInstance value) {
		return new ErrorBlock();
	}

	public RecordInstance getRecordInstance(ContractInstance ci, String repository) {
		return null;
	}
}

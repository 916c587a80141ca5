// Stand-in for the HPCC client class ArrayOfEspException, written for this project: the errors an
// ESP service answered with, one exception per message.
package org.hpccsystems.ws.client.legacy.soap;

import java.util.List;

public class ArrayOfEspException extends Exception {
	private static final long serialVersionUID = 1L;
	private final Exception[] exceptions;

	public ArrayOfEspException(List<String> messages) {
		super(String.join(", ", messages));
		exceptions = messages.stream().map(Exception::new).toArray(Exception[]::new);
	}

	public Exception[] getException() {
		return exceptions;
	}
}

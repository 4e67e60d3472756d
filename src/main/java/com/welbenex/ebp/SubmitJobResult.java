/*
 * Fixed outcome of a job submission, a success or failure flag plus a message, built only through
 * the two factory methods.
 */
package com.welbenex.ebp;

import java.util.Objects;

public class SubmitJobResult {

	public enum Result {
		SUCCESS, FAILIURE
	}

	public final Result resultFromSubmit;
	public final String submitMessage;

	private SubmitJobResult(Result result, String submitMessage) {
		this.resultFromSubmit = result;
		this.submitMessage = submitMessage;
	}

	public static SubmitJobResult createSuccessfulResult(String message) {
		// Objects.toString stores a null message as the text "null".
		return new SubmitJobResult(Result.SUCCESS, Objects.toString(message));
	}

	public static SubmitJobResult createFailiureResult(String message) {
		return new SubmitJobResult(Result.FAILIURE, Objects.toString(message));
	}

	public boolean isFailiure() {
		return resultFromSubmit == Result.FAILIURE;
	}
}

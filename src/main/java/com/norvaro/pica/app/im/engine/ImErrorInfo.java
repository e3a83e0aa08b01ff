/*
 * Pairs a numeric error code with a description; both are fixed at construction and only read
 * afterwards.
 */
package com.norvaro.pica.app.im.engine;

/**
 * An error code with its description.
 */
public class ImErrorInfo {
	private final int mCode;
	private final String mDescription;

	public ImErrorInfo(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	public int getCode() {
		return mCode;
	}

	public String getDescription() {
		return mDescription;
	}
}

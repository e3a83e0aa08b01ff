package com.norvaro.pica.app.im.engine;

/**
 * A failure of the chat engine.
 */
public class ImException extends Exception {
	public ImException(String message) {
		super(message);
	}
}

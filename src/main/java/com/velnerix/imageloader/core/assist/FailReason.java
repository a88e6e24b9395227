package com.velnerix.imageloader.core.assist;

/** Why an image failed to load. */
public class FailReason {

	private final Throwable cause;

	public FailReason(Throwable cause) {
		this.cause = cause;
	}
}

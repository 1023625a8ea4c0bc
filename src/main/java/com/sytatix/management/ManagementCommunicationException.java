package com.sytatix.management;

/**
 * Thrown when a problem occured with the communication to the remote agent
 */
public class ManagementCommunicationException extends ManagementException {
	/**
	 * The message is usually filled in later by setRoot, from the root cause.
	 */
	public ManagementCommunicationException() {}
	public ManagementCommunicationException(String message) {
		super(message);
	}
}

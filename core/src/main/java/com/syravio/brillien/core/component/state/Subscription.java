package com.syravio.brillien.core.component.state;

/**
 * A presence that asked to be told when a state of another presence is reached: its name and the
 * api version to address it with.
 */
public class Subscription {

	protected String recipient;
	protected String recipientApiVersion;

	public Subscription(String recipient, String recipientApiVersion) {
		this.recipient = recipient;
		this.recipientApiVersion = recipientApiVersion;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getRecipientApiVersion() {
		return recipientApiVersion;
	}
}

/*
 * Value object whose fields are final, built through the nested Builder. The builder's setters
 * chain, and build hands whatever was set, null for anything left unset, to a new instance.
 * toString is the only way to read the fields.
 */
package com.zenbevio.unitysocial.pushnotification;

/**
 * Where push notifications come from: the backend's name and its sender id.
 */
public class PushNotificationOptions
{
	private final String backend;
	private final String senderId;

	private PushNotificationOptions(String backend, String senderId)
	{
		this.backend = backend;
		this.senderId = senderId;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	@Override
	public String toString()
	{
		return "PushNotificationOptions{backend=" + backend + ", senderId=" + senderId + "}";
	}

	public static class Builder
	{
		private String backend;
		private String senderId;

		public Builder setBackend(String backend)
		{
			this.backend = backend;
			return this;
		}

		public Builder setSenderId(String senderId)
		{
			this.senderId = senderId;
			return this;
		}

		/**
		 * No checks are made, so either field may still be null here.
		 */
		public PushNotificationOptions build()
		{
			return new PushNotificationOptions(backend, senderId);
		}
	}
}

package com.norvanix.push;

import java.io.Serializable;

/**
 * Client notification configuration.
 */
public class ClientNotificationConfig implements Serializable {

	/**
	 * APNS app id
	 */
	private String appId;

	/**
	 * client token.
	 */
	private String token;

	/**
	 * Constructor.
	 */
	public ClientNotificationConfig() {
	}

	/**
	 * @return appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId appId
	 */
	public void setAppId(final String appId) {
		// ApnsService appends ".voip" to this value to build the push topic.
		this.appId = appId;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(final String token) {
		this.token = token;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The token is printed in full; fields that were never set show as null.
		StringBuilder sb = new StringBuilder();
		sb.append("ClientNotificationConfig{");
		sb.append("appId='").append(appId).append('\'');
		sb.append(", token='").append(token).append('\'');
		sb.append('}');
		return sb.toString();
	}
}

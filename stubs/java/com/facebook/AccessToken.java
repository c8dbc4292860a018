/* Stand-in of the Facebook SDK 3.x access token: the token text, its expiry and permissions. */
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	private final String token;
	private final Date expires;
	private final List<String> permissions;
	private final AccessTokenSource source;

	private AccessToken(String token, Date expires, List<String> permissions, AccessTokenSource source) {
		this.token = token;
		this.expires = expires;
		this.permissions = permissions;
		this.source = source;
	}

	/**
	 * lastRefreshTime is dropped here, where the Facebook SDK keeps it with the token.
	 */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime, permissions, accessTokenSource);
	}

	public String getToken() { return token; }
	public Date getExpires() { return expires; }
	public List<String> getPermissions() { return permissions; }
	public AccessTokenSource getSource() { return source; }
}

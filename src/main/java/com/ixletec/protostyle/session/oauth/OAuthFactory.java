/*
 * Maps an authentication service type to its OAuth service; GOOGLE yields the shared Google
 * singleton, anything else null.
 */
package com.ixletec.protostyle.session.oauth;

import com.ixletec.protostyle.session.AuthServiceType;

public class OAuthFactory {

	public static OAuthService getService(AuthServiceType authServiceType){
		if(authServiceType != null){
			switch(authServiceType){
				case GOOGLE:
					return GoogleOAuthService.getInstance();
			}
		}
		return null;
	}
}

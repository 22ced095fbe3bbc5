/*
 * Declares the lookup of the login policy that handles a given request.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.login.policy.ILoginPolicy;

public interface LoginHelper {
	public ILoginPolicy getPolicyByRequest(BaseLoginRequest request);
}

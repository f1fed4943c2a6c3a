/*
 * Reports whether a chat login succeeded, or fails with a message.
 */
package com.quickblox.module.chat.listeners;

public interface SessionCallback {
	
	public void onLoginSuccess();
	
	public void onLoginError(String errorMessage);

}

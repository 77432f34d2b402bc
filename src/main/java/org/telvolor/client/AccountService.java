/*
 * Declares account operations (login, signup, sync, logout and requiring an account for an HTTP
 * client) and an immutable AccountInfo snapshot; listeners, held strongly or weakly, hear of
 * changes with the last action.
 */
package org.telvolor.client;

import org.apache.http.client.HttpClient;

public interface AccountService {
	
	public final static String LOGIN = "login";
	public final static String SIGNUP = "signup";
	public final static String SYNC = "sync";
	public final static String LOGOUT = "logout";
	public final static String UPDATE_PROFILE = "updateProfile";
	
	public static class AccountInfo {
		public final String username;
		public final String uid;
		public final String displayName;
		public final String email;
		public final String pblsid;
		public AccountInfo(String username, String uid,
				String displayName, String email, String pblsid) {
			this.username = username;
			this.uid = uid;
			this.displayName = displayName;
			this.email = email;
			this.pblsid = pblsid;
		}
		/**
		 * Parses uid as a decimal int; a null, non-numeric or out-of-range uid yields 0 instead of
		 * throwing, so "42" gives 42 and "abc" gives 0.
		 */
		public int uidInt() {
			int uiid = 0;
			try {
				uiid = Integer.parseInt(uid);
			} catch (Exception e) {/* Ignored */}
			return uiid;
		}
	}
	
	public boolean isLogined();
	
	public void login();
	
	public void signup();
	
	/**
	 * Force synchronize the account info.
	 */
	public void sync(boolean force);
	
	public void logout();
	
	public AccountInfo getAccountInfo();
	
	/**
	 * 
	 * @param listener called with the last action and this service
	 * @param weakReference whether the listener is held weakly
	 */
	public void addOnDataChangedListener(Callback<AccountService> listener, boolean weakReference);
	
	public void removeOnDataChangedListener(Callback<AccountService> listener);
	
	public AccountInfo requireAccount(String message, HttpClient httpClient);

}

/*
 * Manages the user session. Login and lost-password requests go to the web service as
 * high-priority operations, and credentials are kept in the sider-user-prefs shared preferences.
 * The connected user, logout cleanup and agency choice go through the user, article and order
 * databases. When an operation ends with code 4, DataProvider uses this class to read the saved
 * credentials and call setUser to log in again.
 */
package com.zalveza.sider.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.databases.OrderDatabase;
import com.zalveza.sider.databases.UserDatabase;
import com.zalveza.sider.models.SiderResponse;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.Operation;

public class UserProvider extends DataProvider {
	/**
	 * Keys for the four saved credential values inside the PREFS_NAME file; saveUser,
	 * eraseSavedUser and the getSaved methods must all use these same keys.
	 */
	private static final String PREFS_KEY_EMAIL = "prefs-email";
	private static final String PREFS_KEY_PASSWORD = "prefs-password";
	private static final String PREFS_KEY_ACCOUNT = "prefs-account";
	private static final String PREFS_KEY_CLIENTID = "prefs-clientid";
	private static final String PREFS_NAME = "sider-user-prefs";

	public UserProvider(Context context, IProviderListener listener) {
		super(context, listener);
	}

	/**
	 * Ask the web service for a new password for the specified email login.
	 * 
	 * @param login
	 *            user login.
	 * @param clientCode
	 *            user company id. May be use to complete the log information.
	 */
	public void lostPassword(String login, String clientCode) {
		RESTParameters restParameters = new RESTParameters();

		restParameters.addParameter("login", login);
		// Both the login and the client code are always sent.
		restParameters.addParameter("codeClient", clientCode);
		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("lostpassword");

		// Built with high priority, like setUser's login operation. The result is read as a
		// SiderResponse entity, since the type is not 0.
		Operation operation = new Operation((byte) 1,
				Operation.Priority.HIGH);
		operation.setClassName(SiderResponse.class.getName());
		operation.setRESTParameters(restParameters);
		startOperation(operation);
	}

	/**
	 * Set a new user for the application. Password and optionnal clientCode
	 * will be used combined with login by the web service to complete a
	 * request.
	 * 
	 * @param login
	 *            Login which identify the user.
	 * @param password
	 *            User's password.
	 * @param clientCode
	 *            And optional code to complete the user identity.
	 * @param clientId
	 *            An optional id which identifies the user for each client;
	 *            used as business id of the operation when not null.
	 */
	public void setUser(String login, String password, String clientCode,
			String clientId) {
		UserDatabase db = UserDatabase.getInstance(context);
		// The stored user is disconnected first, whatever the outcome of the new login.
		db.disconnectUser();

		RESTParameters restParameters = new RESTParameters();

		restParameters.addParameter("login", login);
		restParameters.addParameter("password", password);
		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("user");

		// A null client code leaves out codeClient; an empty one is still sent.
		if (clientCode != null)
			restParameters.addParameter("codeClient", clientCode);

		Operation operation = new Operation((byte) 1,
				Operation.Priority.HIGH);
		operation.setRESTParameters(restParameters);
		operation.setClassName(User.class.getName());
		// The user database is attached to the operation, and a non-null clientId becomes its
		// business id.
		operation.setDatabase(db);
		if (clientId != null) {
			operation.setBusinessId(clientId);
		}

		startOperation(operation);
	}

	/**
	 * Save user data (email, password, account and clientId) in
	 * SharedPreferences.
	 */
	public void saveUser(String email, String password, String codeClient,
			String clientId) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PREFS_KEY_EMAIL, email);
		editor.putString(PREFS_KEY_PASSWORD, password);
		editor.putString(PREFS_KEY_ACCOUNT, codeClient);
		editor.putString(PREFS_KEY_CLIENTID, clientId);

		// commit writes synchronously, so the getters see the new values at once.
		editor.commit();
	}

	/**
	 * Erase saved user
	 */
	public void eraseSavedUser() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Removing the email is what makes DataProvider answer code 4 with logout and an error
		// instead of a retry.
		editor.remove(PREFS_KEY_EMAIL);
		editor.remove(PREFS_KEY_PASSWORD);
		editor.remove(PREFS_KEY_ACCOUNT);
		editor.remove(PREFS_KEY_CLIENTID);

		editor.commit();
	}

	/**
	 * Retrieve saved user email
	 */
	public String getSavedUserEmail() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Each getter returns null when its key was never saved or has been erased.
		return settings.getString(PREFS_KEY_EMAIL, null);
	}

	/**
	 * Retrieve saved user password
	 */
	public String getSavedUserPassword() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFS_KEY_PASSWORD, null);
	}
	
	/**
	 * Retrieve saved user account
	 */
	public String getSavedUserAccount() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFS_KEY_ACCOUNT, null);
	}

	/**
	 * Retrieve saved user clientId
	 */
	public String getSavedUserClientId() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFS_KEY_CLIENTID, null);
	}

	/**
	 * Return the current connected user.
	 * 
	 * @return connected user or null.
	 */
	public User getConnectedUser() {
		UserDatabase db = UserDatabase.getInstance(context);
		return db.getConnectedUser();
	}

	/**
	 * Disconnect user, clear user relative article data and delete the
	 * client's orders.
	 */
	public void logout(String clientId) {
		// Besides disconnecting the user and clearing user-related article data, this variant
		// deletes the orders stored for clientId; the no-argument logout leaves orders in place.
		UserDatabase userDb = UserDatabase.getInstance(context);
		userDb.disconnectUser();

		ArticleDatabase artDb = ArticleDatabase.getInstance(context);
		artDb.clearUserRelativeData();
		
		OrderDatabase orderDatabase = OrderDatabase.getInstance(context);
		orderDatabase.deleteAll(clientId);
	}
	
	/**
	 * DataProvider calls this when no saved email is found; stored orders are kept.
	 */
	public void logout() {
		UserDatabase userDb = UserDatabase.getInstance(context);
		userDb.disconnectUser();

		ArticleDatabase artDb = ArticleDatabase.getInstance(context);
		artDb.clearUserRelativeData();
	}
	
	public void setAgency(User user, String repoCode) {
		UserDatabase userDatabase = UserDatabase.getInstance(context);
		// user must be non-null. The repository code is saved for the user before the article
		// database's stock-agency data is cleared.
		userDatabase.setRepositoryCode(user.getClientId(), repoCode);
		
		ArticleDatabase artDatabase = ArticleDatabase.getInstance(context);
		artDatabase.clearStockAgency();
	}
}

/*
 * Loads the repository list from the web service. Static helpers find a repository by code, list
 * agency names, and store or read the selected repository code in the sider_prefs shared
 * preferences. readRepoPref falls back to the user's default repository when nothing is stored.
 */
package com.zalveza.sider.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalveza.sider.databases.RepositoryDatabase;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.Operation;

import java.util.List;

public class RepositoryProvider extends DataProvider {
	public RepositoryProvider(Context context, IProviderListener listener) {
		super(context, listener);
	}

	public void getRepository() {
		RESTParameters restParameters = new RESTParameters();

		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("repository");

		// Type 0 delivers the repositories as a collection, with the repository database attached.
		Operation operation = new Operation((byte) 0);
		operation.setRESTParameters(restParameters);
		operation.setClassName(Repository.class.getName());
		operation.setDatabase(RepositoryDatabase.getInstance(context));
		startOperation(operation);
	}

	/**
	 * Retrieves repository from a repositories list with its code number.
	 * @param repoCode
	 * @param repositories
	 * @return Copy of the matching repository, or null
	 */
	public static Repository retrieveReposotoryCode(String repoCode,
			List<? extends Resource> repositories) {
		Repository repo;

		if (repositories != null) {
			for (int i = 0; i < repositories.size(); i++) {
				// Each element is copied into a new Repository that holds only the agency name and
				// code, so the caller never receives the list's own object. The first
				// case-insensitive code match wins. repoCode must be non-null. A null list, or no
				// match, returns null.
				repo = new Repository();
				repo.setAgencyName(((Repository) repositories.get(i))
						.getAgencyName());
				repo.setCode(((Repository) repositories.get(i)).getCode());

				if (repoCode.equalsIgnoreCase(repo.getCode())) {
					return repo;
				}
			}
		}
		return null;
	}

	/**
	 * Saves selected repository in SharedPreferences.
	 * 
	 * @param repoCode Selected repository's code
	 * @param ctx Application context
	 */
	public static void writeRepoPref(String repoCode, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("sider_prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("repoCode", repoCode);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Reads previous selected repository in SharedPreferences or sets repository to user's default.
	 * 
	 * @param user Connected user
	 * @param ctx Application context
	 * @return Previous selected repository.
	 */
	public static String readRepoPref(User user, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("sider_prefs",
				Context.MODE_PRIVATE);
		String repoCode = settings.getString("repoCode", "");

		// Only an empty stored value, including the default for an absent key, falls back to the
		// user's repository code; with a null user the empty string is returned.
		if (user != null && repoCode.equalsIgnoreCase(""))
			repoCode = user.getRepositoryCode();

		return repoCode;
	}
	
	public static String[] RepostoriesToStringArray(List<Repository> repositories) {
		// Agency names come out in list order, one per repository.
		String[] ret = new String[repositories.size()];
		int i = 0;
		
		for (Repository repo : repositories) {
			ret[i] = repo.getAgencyName();
			i++;
		}
		
		return ret;
	}
}

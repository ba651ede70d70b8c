/*
 * Checks the REST layer, a provider and the user table against the running web service. The get
 * helper builds one GET, runs GetEntityProcessor and pumps the host until the listener reports the
 * end. The tests then read the finished Operation's code, success flag, entity and data. Stopping
 * the service only affects the calls made after the stop, since each test starts with it running
 * again.
 */
package com.zalveza.sider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalveza.sider.databases.UserDatabase;
import com.zalveza.sider.models.Address;
import com.zalveza.sider.models.SiderResponse;
import com.zalveza.sider.models.User;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.GetEntityProcessor;
import com.zalveza.sider.processors.IDataProcessorListener;
import com.zalveza.sider.processors.Operation;
import com.zalveza.sider.providers.ArticleProvider;
import com.zalveza.sider.providers.IProviderListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.service.WebService;

public class RestRulesTest extends SiderTest {

	/**
	 * The application context from Robolectric, handed to the databases and the provider so that
	 * they all work on this test's app.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Runs one GET through RESTProcessor, without a database, and returns the finished operation. */
	private Operation get(String url, String resource, String param, String value) {
		RESTParameters parameters = new RESTParameters();
		parameters.setWsBaseUrl(url);
		parameters.setWsResourceKey(resource);
		if (param != null) {
			parameters.addParameter(param, value);
		}
		// The byte given to Operation is passed through as it stands; only the REST parameters and
		// the class name matter to the checks here.
		Operation operation = new Operation((byte) 1);
		operation.setRESTParameters(parameters);
		// The processor is told to build a SiderResponse, which is why the success case can cast
		// getEntity to that class.
		operation.setClassName(SiderResponse.class.getName());
		// A one-element array lets the anonymous listener set a flag, because a captured local
		// must be effectively final; runUntil polls the flag.
		boolean[] done = new boolean[1];
		new GetEntityProcessor(new IDataProcessorListener() {
			@Override
			public void operationFinished(Operation op) {
				done[0] = true;
			}

			@Override
			public void operationStarted(Operation op) {
			}
		}, operation).execute((User) null);
		// The wait is bounded, so a listener that is never called cannot hang the test; the
		// operation is returned either way.
		host.runUntil(() -> done[0], 10000);
		return operation;
	}

	/**
	 * Same base that SiderTest.serviceGet builds its URLs from.
	 */
	private static final String REST = "https://webservices.vendor.example/rest/";

	@Test
	public void statusesMapToResultCodes() throws Exception {
		// Success gives code 0 and an entity parsed as SiderResponse; only the start of its
		// message is compared.
		Operation ok = get(REST, "lostpassword", "login", "marie.dupont@mail.example");
		assertEquals(0, ok.getCode());
		assertTrue(ok.isSuccess());
		assertTrue(((SiderResponse) ok.getEntity()).getMessage().startsWith("Un nouveau mot de passe"));

		// An unknown article code gives 3, and the error body is still parsed into getData, so its
		// code field can be read.
		Operation notFound = get(REST, "article", "codeArticle", "999999");
		assertEquals(3, notFound.getCode());
		assertFalse(notFound.isSuccess());
		assertEquals("ERROR_UNKNOWN_ARTICLE", notFound.getData().getString("code"));

		// The order resource, asked with a null user, gives 4.
		Operation unauthorized = get(REST, "order", "page", "0");
		assertEquals(4, unauthorized.getCode());
		assertFalse(unauthorized.isSuccess());

		// a body that is not JSON: no data, and the 2xx status keeps the parse error
		Operation picture = get("https://media.shop.example/images/305/", "004512.png", null, null);
		assertNull(picture.getData());
		assertEquals(2, picture.getCode());
		assertFalse(picture.isSuccess());

		// After the stop, a request cannot connect and the test expects 1; startHost starts the
		// service again before the next test.
		WebService.stop();
		Operation offline = get(REST, "repository", null, null);
		assertEquals(1, offline.getCode());
		assertFalse(offline.isSuccess());
	}

	@Test
	public void aProviderCancelledBeforeTheServiceConnectsHearsNothing() {
		List<String> heard = new ArrayList<>();
		// The proxy records the name of every method called on the listener, so any callback at
		// all makes the list non-empty.
		IProviderListener listener = (IProviderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IProviderListener.class }, (proxy, method, args) -> heard.add(method.getName()));
		ArticleProvider provider = new ArticleProvider(app, listener);
		provider.getArticle("004512", "");
		provider.cancel(); // a section left at once
		// A full second of host time lets any late callback arrive; on failure the message lists
		// what was heard.
		host.runFor(1000);
		assertTrue(heard.toString(), heard.isEmpty());
	}

	@Test
	public void userDatabaseKeepsOneConnectedUserUntilDisconnected() throws Exception {
		UserDatabase users = UserDatabase.getInstance(app);
		// Each test starts with no connected user.
		assertNull(users.getConnectedUser());
		// Keys are those createContentValuesFromJSONObject reads, with one address in the adresses
		// array.
		JSONObject json = new JSONObject().put("codeClient", "C1001").put("idClient", "1001").put("prenom", "Marie")
				.put("nom", "Dupont").put("nomSociete", "Dupont").put("token", "t1").put("codeDepot", "D01")
				.put("allowOrder", true).put("adresses", new org.json.JSONArray().put(new JSONObject()
						.put("destinataire", "D").put("adresse1", "1 rue").put("adresse2", "").put("adresse3", "")
						.put("codeInsee", "69381").put("codeAdresse", "A1").put("ville", "Lyon").put("codePostal", "69001")));
		// After this insert, getConnectedUser returns the inserted client.
		users.insertOrUpdate(users.createContentValuesFromJSONObject(json));
		User user = users.getConnectedUser();
		assertEquals("t1", user.getToken());
		assertTrue(user.isAllowOrder());
		Address address = user.getAddresses().get(0);
		assertEquals("Lyon", address.getCity());

		// null optional lines are stored without their keys, and the address reads back
		address.setLine2(null);
		address.setLine3(null);
		// Round trip through createContentValuesFromResource, the model-to-row path, rather than
		// the JSON one.
		users.insertOrUpdate(users.createContentValuesFromResource(user));
		assertEquals("Lyon", users.getConnectedUser().getAddresses().get(0).getCity());
		assertNull(users.getConnectedUser().getAddresses().get(0).getLine2());

		// the same client again is updated, not added
		users.insertOrUpdate(users.createContentValuesFromJSONObject(json.put("token", "t2")));
		assertEquals(1, users.countEntities());
		assertEquals("t2", users.getConnectedUser().getToken());

		// After disconnectUser, getConnectedUser returns null again.
		users.disconnectUser();
		assertNull(users.getConnectedUser());
	}
}

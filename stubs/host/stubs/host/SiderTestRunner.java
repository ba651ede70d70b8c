/*
 * Robolectric, the Android host of the start command and the tests, set up for this app: Apache
 * HttpClient 4.5 (which android-all 15 lacks) and the web service stand-in are taken from the
 * class path as they are, outside the sandbox.
 */
package stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class SiderTestRunner extends RobolectricTestRunner {

	public SiderTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.doNotAcquirePackage("stubs.service")
				.build();
	}
}

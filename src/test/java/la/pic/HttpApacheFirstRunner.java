/*
 * A Robolectric runner that AppTest uses. It keeps the default class-loader setup for each test
 * method but stops the sandbox from taking the org.apache.http. package, so those classes come
 * from the test's own classpath.
 */
package la.pic;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps Robolectric's sandbox off org.apache.http, so httpclient 4.5 is used instead of the old
 * copies that android-all carries.
 */
public class HttpApacheFirstRunner extends RobolectricTestRunner {
	public HttpApacheFirstRunner(Class<?> c) throws InitializationError {
		super(c);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		// The builder starts from the default configuration, so only this one package is changed.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}

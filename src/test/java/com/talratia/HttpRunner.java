/*
 * Robolectric runner whose sandbox class loader leaves the org.apache.http package to the test
 * class path instead of instrumenting it.
 */
package com.talratia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for code that reaches CheckInService: android-all ships legacy org.apache.http
 * classes, so the sandbox leaves that package to httpclient 4.5.14 on the class path.
 */
public class HttpRunner extends RobolectricTestRunner {
    public HttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default per-method configuration, so every other instrumentation setting
        // stays as Robolectric chose it; the trailing dot covers that package and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}

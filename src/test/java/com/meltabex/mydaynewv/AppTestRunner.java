package com.meltabex.mydaynewv;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.CompanyServer;

/**
 * Robolectric with the company server replacement: started once on a free local port before any
 * application is created, the app's host settings pointed at it, and one server shared by all
 * tests (its package is not loaded again inside Robolectric's sandbox).
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        try {
            CompanyServer.start(0);
            CompanyServer.setProperties();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("server").build();
    }
}

package org.eclipse.embedcdt.tests;

import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.embedcdt.host.Launcher;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs a test class inside a running workbench. The framework and the workbench start once per
 * test JVM; the class is loaded again from the tests bundle, and each test runs on the UI thread.
 */
public class WorkbenchRunner extends BlockJUnit4ClassRunner {

	private static Executor uiThread;
	private static Bundle testBundle;

	public WorkbenchRunner(Class<?> testClass) throws Exception {
		super(inWorkbench(testClass));
	}

	private static synchronized Class<?> inWorkbench(Class<?> testClass) throws Exception {
		if (uiThread == null) {
			// JUnit's classes come from the test JVM, so that JUnit finds its annotations.
			BundleContext context = Launcher.startup("org.eclipse.embedcdt.host.workbench",
					Map.of("osgi.parentClassloader", "app", "org.osgi.framework.bootdelegation",
							"org.junit.*,org.hamcrest.*,junit.*"));
			Thread workbench = new Thread(() -> {
				try {
					EclipseStarter.run(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "workbench");
			workbench.setDaemon(true);
			workbench.start();

			ServiceTracker<Executor, Executor> tracker = new ServiceTracker<>(context, Executor.class, null);
			tracker.open();
			uiThread = tracker.waitForService(120_000);
			if (uiThread == null) {
				throw new IllegalStateException("The workbench did not start");
			}
			for (Bundle bundle : context.getBundles()) {
				if ("org.eclipse.embedcdt.tests".equals(bundle.getSymbolicName())) {
					testBundle = bundle;
				}
			}
		}
		return testBundle.loadClass(testClass.getName());
	}

	@Override
	protected Statement methodBlock(FrameworkMethod method) {
		Statement statement = super.methodBlock(method);
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				Throwable[] failure = new Throwable[1];
				uiThread.execute(() -> {
					try {
						statement.evaluate();
					} catch (Throwable t) {
						failure[0] = t;
					}
				});
				if (failure[0] != null) {
					throw failure[0];
				}
			}
		};
	}
}

package org.eclipse.embedcdt.host;

import java.util.concurrent.Executor;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the workbench. Once it has started, the UI thread is offered as an Executor service, so
 * that a host on another thread (the test runner) can run work in the workbench; subclasses do
 * their own work in started instead.
 */
public class HostApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public void initialize(IWorkbenchConfigurer configurer) {
					// As the IDE does: the adapters that show workspace resources in viewers.
					IDE.registerAdapters();
				}

				@Override
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				@Override
				public void postStartup() {
					started(args);
				}
			});
			return EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	protected void started(String[] args) {
		Display display = Display.getCurrent();
		FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(Executor.class, display::syncExec,
				null);
	}

	@Override
	public void stop() {
		// The workbench ends with its last window.
	}
}

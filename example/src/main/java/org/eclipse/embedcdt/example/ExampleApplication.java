package org.eclipse.embedcdt.example;

import java.util.Arrays;

import org.eclipse.embedcdt.host.HostApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Does the host's part for the plug-ins, once the workbench runs.
 *
 * Arguments: [tab [program [project]]] opens the Flash Programming tab in a window, on a new launch
 * configuration whose Main tab names that program and project; makefile folder configuration
 * [source ...] regenerates the makefiles of the C sources in folder, linking the sources given
 * first.
 */
public class ExampleApplication extends HostApplication {

	@Override
	protected void started(String[] args) {
		try {
			if (args.length > 0 && args[0].equals("makefile")) {
				MakefileRun.run(args[1], args[2], Arrays.asList(args).subList(3, args.length));
				close();
			} else {
				TabWindow.open(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/** Ends the workbench once the start-up events have been handled. */
	private static void close() {
		Display.getCurrent().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}

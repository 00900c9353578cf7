/*
 * Creates the shared preferences object when the bundle starts and keeps the running instance in a
 * static field, cleared on stop, that the static log methods go through.
 */
package org.eclipse.embedcdt.internal.debug.gdbjtag.openocd.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.core.preferences.PersistentPreferences;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the shared instance, its log and the persistent preferences that the
 * flash programming tab and the erase dialog share.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.embedcdt.debug.gdbjtag.openocd.ui";

	/**
	 * Null before start and after stop; the static log methods need a started bundle, since they
	 * reach the log through this field.
	 */
	private static Activator fgInstance;

	private PersistentPreferences fPersistentPreferences;

	public static Activator getInstance() {
		return fgInstance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fgInstance = this;
		fPersistentPreferences = new PersistentPreferences(PLUGIN_ID);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getInstance gives null while the plug-in shuts down.
		fgInstance = null;
		super.stop(context);
	}

	public PersistentPreferences getPersistentPreferences() {
		return fPersistentPreferences;
	}

	public static void log(IStatus status) {
		getInstance().getLog().log(status);
	}

	public static void log(Throwable e) {
		// The throwable's message becomes the status message, and the severity is always error.
		log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
	}
}

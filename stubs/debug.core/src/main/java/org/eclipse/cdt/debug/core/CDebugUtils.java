/*
 * Stand-in for CDT's CDebugUtils: only the member that the plug-ins call.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	/**
	 * The program file that the launch's Main tab stores, with its variables expanded; null when
	 * the configuration names none.
	 */
	public static String getProgramName(ILaunchConfiguration configuration) throws CoreException {
		String programName = configuration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", (String) null);
		if (programName == null) {
			return null;
		}
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(programName);
	}
}

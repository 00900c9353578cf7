package org.eclipse.embedcdt.debug.gdbjtag.core;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;

public class DebugUtils {

	/**
	 * Expands every ${...} variable in the string, such as ${workspace_loc:/proj/Debug/app.elf},
	 * through Eclipse's string variable manager. The launch attributes are passed for callers that
	 * resolve against a configuration; the variables used here need none of them. Throws when a
	 * variable cannot be resolved, e.g. a workspace resource that does not exist.
	 */
	public static String resolveAll(String str, Map<String, Object> attributes) throws CoreException {
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(str, false);
	}
}

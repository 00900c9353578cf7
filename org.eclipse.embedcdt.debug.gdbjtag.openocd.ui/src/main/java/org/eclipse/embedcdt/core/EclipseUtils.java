package org.eclipse.embedcdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class EclipseUtils {

	/**
	 * The workspace project that the launch's Main tab names, or null when it names none or the
	 * project does not exist.
	 */
	public static IProject getProjectByLaunchConfiguration(ILaunchConfiguration configuration) throws CoreException {
		String projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
		if (projectName.isEmpty()) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project.exists() ? project : null;
	}
}

/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {

	/** Also the name of the build folder in the project. */
	String getName();

	IResource getOwner();

	ITool[] getToolsBySuperClassId(String id);
}

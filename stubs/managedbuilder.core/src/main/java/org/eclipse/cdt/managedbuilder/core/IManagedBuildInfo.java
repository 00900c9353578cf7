/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IConfiguration getDefaultConfiguration();
}

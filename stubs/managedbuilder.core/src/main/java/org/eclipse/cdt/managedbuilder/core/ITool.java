/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {

	/** The tool's option derived from the option type with this id, or null. */
	IOption getOptionBySuperClassId(String id);
}

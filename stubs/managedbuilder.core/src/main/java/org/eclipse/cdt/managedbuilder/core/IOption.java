/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	/** Throws when the option does not hold a boolean. */
	boolean getBooleanValue() throws BuildException;

	/** A Boolean, a String or a List of String, as the option type gives. */
	Object getValue();
}

/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option derived from the option type with the given id, holding its value.
 */
public class Option implements IOption {

	private final String superClassId;
	private final Object value;

	public Option(String superClassId, Object value) {
		this.superClassId = superClassId;
		this.value = value;
	}

	public String getSuperClassId() {
		return superClassId;
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		if (!(value instanceof Boolean)) {
			throw new BuildException("Option " + superClassId + " is not a boolean option");
		}
		return (Boolean) value;
	}

	@Override
	public Object getValue() {
		return value;
	}
}

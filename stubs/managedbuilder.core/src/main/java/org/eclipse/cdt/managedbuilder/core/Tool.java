/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool derived from the tool type with the given id, holding its options.
 */
public class Tool implements ITool {

	private final String superClassId;
	private final Option[] options;

	public Tool(String superClassId, Option... options) {
		this.superClassId = superClassId;
		this.options = options;
	}

	public String getSuperClassId() {
		return superClassId;
	}

	@Override
	public IOption getOptionBySuperClassId(String id) {
		for (Option option : options) {
			if (option.getSuperClassId().equals(id)) {
				return option;
			}
		}
		return null;
	}
}

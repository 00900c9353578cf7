/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Arrays;

import org.eclipse.core.resources.IResource;

/**
 * The smallest configuration a host can build from plain values: a name, the project that owns it
 * and its tools.
 */
public class Configuration implements IConfiguration {

	private final String name;
	private final IResource owner;
	private final ITool[] tools;

	public Configuration(String name, IResource owner, ITool... tools) {
		this.name = name;
		this.owner = owner;
		this.tools = tools;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IResource getOwner() {
		return owner;
	}

	@Override
	public ITool[] getToolsBySuperClassId(String id) {
		return Arrays.stream(tools).filter(t -> t instanceof Tool && ((Tool) t).getSuperClassId().equals(id))
				.toArray(ITool[]::new);
	}
}

/*
 * Stand-in for CDT's managed build model: only the members that the plug-ins call.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * The builder of a configuration; the makefile generator is only handed it.
 */
public interface IBuilder {
}

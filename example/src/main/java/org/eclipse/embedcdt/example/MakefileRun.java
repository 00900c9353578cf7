package org.eclipse.embedcdt.example;

import java.io.File;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.Option;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.embedcdt.managedbuild.cross.core.GnuMcuMakefileGenerator;

/**
 * Opens a folder of C sources as a workspace project (the one already there on a kept workspace)
 * and has the link-order makefile generator regenerate its makefiles, as CDT's builder does for a
 * configuration whose RISC-V C linker has link order on for the given sources (off when none are
 * given).
 */
class MakefileRun {

	static void run(String folder, String configurationName, List<String> linkOrder) throws CoreException {
		File location = new File(folder).getAbsoluteFile();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(location.getName());
		if (!project.exists()) {
			IProjectDescription description = workspace.newProjectDescription(project.getName());
			description.setLocation(new Path(location.getPath()));
			project.create(description, null);
		}
		project.open(null);

		Tool linker = new Tool("com.hpec.toolchains.riscv.tool.c.linker",
				new Option("com.hpec.tool.option.base.linker.objfile.linkOrderEnabled", !linkOrder.isEmpty()),
				new Option("com.hpec.tool.option.base.linker.objfile.linkOrder", linkOrder));
		GnuMcuMakefileGenerator generator = new GnuMcuMakefileGenerator();
		generator.initialize(0, new Configuration(configurationName, project, linker), null, null);
		generator.regenerateMakefiles();

		for (String name : new String[] { "makefile", "order.def" }) {
			IFile file = project.getFolder(configurationName).getFile(name);
			if (file.exists()) {
				System.out.println(file.getLocation());
			}
		}
	}
}

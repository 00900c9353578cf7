/*
 * Creates a fresh workspace project per test with main.c and two sources under src. Each test
 * builds a configuration with one linker tool whose options switch link order on and list sources,
 * then has the generator regenerate the makefiles into the folder named after the configuration.
 * The checks read order.def and the makefile back from disk, and one test runs make on the result,
 * so make and gcc must be on the path. Covers the ordered case, link order turned off or given an
 * empty list after an ordered run, and a configuration with only the C++ linker tool.
 */
package org.eclipse.embedcdt.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.Configuration;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.Option;
import org.eclipse.cdt.managedbuilder.core.Tool;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.embedcdt.managedbuild.cross.core.GnuMcuMakefileGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The link-order makefile generator, driven as CDT's builder drives it, on a workspace project
 * with C sources.
 */
@RunWith(WorkbenchRunner.class)
public class GnuMcuMakefileGeneratorTest {

	static final String ENABLED = "com.hpec.tool.option.base.linker.objfile.linkOrderEnabled";
	static final String ORDER = "com.hpec.tool.option.base.linker.objfile.linkOrder";

	static int projects;

	IProject project;

	@Before
	public void setUp() throws Exception {
		// The static counter gives each test its own project, mk1, mk2 and so on, since projects
		// are not deleted between tests.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("mk" + ++projects);
		project.create(null);
		project.open(null);
		project.getFolder("src").create(true, true, null);
		// main returns a() + b() - 3, that is 1 + 2 - 3 = 0, so the built program exits with 0.
		source("main.c", "int a(void);\nint b(void);\nint main(void) { return a() + b() - 3; }\n");
		source("src/a.c", "int a(void) { return 1; }\n");
		source("src/b.c", "int b(void) { return 2; }\n");
	}

	void source(String name, String text) throws Exception {
		project.getFile(name).create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	/** Has the generator regenerate the makefiles of the Debug configuration, as CDT's builder does. */
	IFolder regenerate(Option... linkerOptions) throws Exception {
		IConfiguration configuration = new Configuration("Debug", project,
				new Tool("com.hpec.toolchains.riscv.tool.c.linker", linkerOptions));
		GnuMcuMakefileGenerator generator = new GnuMcuMakefileGenerator();
		generator.initialize(0, configuration, null, null);
		generator.regenerateMakefiles();
		// The generator writes into the folder named after the configuration, here Debug.
		return project.getFolder("Debug");
	}

	static String read(IFolder folder, String name) throws Exception {
		return Files.readString(folder.getFile(name).getLocation().toFile().toPath());
	}

	@Test
	public void linkOrderPutsTheListedObjectsFirst() throws Exception {
		IFolder debug = regenerate(new Option(ENABLED, true), new Option(ORDER, List.of("src/b.c", "./src/a.c")));

		String orderDef = read(debug, "order.def");
		// Listed sources come out as object paths in list order: src/b.c becomes ./src/b.o, and
		// ./src/a.c, already starting with ./, becomes ./src/a.o, so both spellings are accepted.
		assertTrue(orderDef, orderDef.contains("OBJS_ORDERED := \\\n    ./src/b.o \\\n    ./src/a.o\n"));
		assertTrue(orderDef, orderDef.contains("\nOBJS := $(foreach f,$(OBJS_ORDERED),"));
		List<String> makefile = Arrays.asList(read(debug, "makefile").split("\n"));
		int defs = makefile.indexOf("-include ../makefile.defs");
		// The include must sit exactly three lines below the makefile.defs include; generating it
		// elsewhere fails this check.
		assertEquals("-include order.def", makefile.get(defs + 3));
		// The first line of the clean rule must end by removing order.def as well.
		assertTrue(makefile.get(makefile.indexOf("clean:") + 1).matches("\t-\\$\\(RM\\) .* order\\.def"));

		Path folder = debug.getLocation().toFile().toPath();
		Process make = new ProcessBuilder("make", "-C", folder.toString()).redirectErrorStream(true).start();
		String output = new String(make.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The make output is the assertion message, so a failing build shows its log.
		assertEquals(output, 0, make.waitFor());
		// The link line puts the ordered objects first and main.o, which is not listed, after
		// them.
		assertTrue(output, output.contains("gcc -o \"" + project.getName() + "\" ./src/b.o ./src/a.o ./main.o"));
		assertTrue(Files.isExecutable(folder.resolve(project.getName())));
	}

	@Test
	public void linkOrderOffOrEmptyLeavesTheBaseMakefile() throws Exception {
		IFolder debug = regenerate(new Option(ENABLED, true), new Option(ORDER, List.of("src/b.c")));
		// Starts from a state where order.def exists, so the checks below prove that regeneration
		// removes it.
		assertTrue(debug.getFile("order.def").exists());

		IConfiguration off = new Configuration("Debug", project, new Tool("com.hpec.toolchains.riscv.tool.c.linker",
				new Option(ENABLED, false), new Option(ORDER, List.of("src/b.c"))));
		GnuMcuMakefileGenerator generator = new GnuMcuMakefileGenerator();
		// Uses the other initialize form: the project plus a lambda serving as the build info
		// whose default configuration is off.
		generator.initialize(project, () -> off, null);
		generator.regenerateMakefiles();
		assertFalse(debug.getFile("order.def").exists());
		assertFalse(read(debug, "makefile").contains("order.def"));

		// Enabled with an empty list counts as off: no order.def and no include of it.
		regenerate(new Option(ENABLED, true), new Option(ORDER, List.of()));
		assertFalse(debug.getFile("order.def").exists());
		assertFalse(read(debug, "makefile").contains("order.def"));
	}

	@Test
	public void cppLinkerServesWhenThereIsNoCLinker() throws Exception {
		// Release, with only a C++ linker tool, so the generator must take the link-order options
		// from that tool.
		IConfiguration configuration = new Configuration("Release", project,
				new Tool("com.hpec.toolchains.riscv.tool.cpp.linker", new Option(ENABLED, true),
						new Option(ORDER, List.of("src/b.c"))));
		GnuMcuMakefileGenerator generator = new GnuMcuMakefileGenerator();
		generator.initialize(0, configuration, null, null);
		generator.regenerateMakefiles();
		// A single listed source gets its own indented line, ending without a continuation
		// backslash.
		assertTrue(read(project.getFolder("Release"), "order.def").contains("    ./src/b.o\n"));
	}
}

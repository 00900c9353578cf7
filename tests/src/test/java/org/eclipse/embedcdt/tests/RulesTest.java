/*
 * Checks plain rules that need no open window. The first is which paths count as binary images.
 * The second is which existing files match extension filters. The third is how paths and options
 * are unquoted and escaped for GNU make.
 */
package org.eclipse.embedcdt.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.TabFlashProgramming;
import org.eclipse.embedcdt.managedbuild.cross.core.GnuMcuMakefileGenerator;
import org.junit.Test;

/**
 * The rules that need no running host, outside the framework.
 */
public class RulesTest {

	@Test
	public void binIsTheNameAloneInAnyCase() {
		// The directory does not exist and the suffix is upper case, so the match rests on the
		// name alone and ignores case. A name that is only "bin", or that only contains ".bin"
		// before another suffix, does not match.
		assertTrue(TabFlashProgramming.isFileOfBin("/no/such/dir/firmware.BIN"));
		assertFalse(TabFlashProgramming.isFileOfBin("bin"));
		assertFalse(TabFlashProgramming.isFileOfBin("/p/app.bin.hex"));
	}

	@Test
	public void givenExtensionsNeedAnExistingFileAndStarDotFilters() throws Exception {
		File dir = Files.createTempDirectory("rules").toFile();
		File hex = new File(dir, "app.HEX");
		File noDot = new File(dir, "hex");
		// The temporary directory is new, so both calls create their file and return true.
		assertTrue(hex.createNewFile() && noDot.createNewFile());

		assertTrue(TabFlashProgramming.isFileOfGivenExtensions(hex.getPath(), new String[] { "*.bin", "*.hex" }));
		// Only filters written as "*.ext" match; "hex" and ".hex" do not, even though the file
		// "app.HEX" exists.
		assertFalse(TabFlashProgramming.isFileOfGivenExtensions(hex.getPath(), new String[] { "hex", ".hex" }));
		assertFalse(TabFlashProgramming.isFileOfGivenExtensions(noDot.getPath(), new String[] { "*.hex" }));
		assertFalse(TabFlashProgramming.isFileOfGivenExtensions(new File(dir, "gone.hex").getPath(),
				new String[] { "*.hex" }));
	}

	@Test
	public void makePathsAreUnquotedThenEscaped() {
		// The surrounding double quotes are dropped first, then the space is escaped with a
		// backslash, giving a\ b.
		assertEquals("a\\ b", new GnuMcuMakefileGenerator().ensurePathIsGNUMakeTargetRuleCompatibleSyntax("\"a b\""));
		assertEquals("x", GnuMcuMakefileGenerator.ensureUnquoted("'x'"));
		assertEquals("-lm", GnuMcuMakefileGenerator.ensureUnquoted("-l\"m\""));
		// A lone quote with no partner is left in place.
		assertEquals("\"a", GnuMcuMakefileGenerator.ensureUnquoted("\"a"));
	}
}

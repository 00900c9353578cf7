package org.eclipse.embedcdt.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.TabFlashProgramming;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Flash Programming tab, driven as the launch configuration dialog drives it.
 */
@RunWith(WorkbenchRunner.class)
public class TabFlashProgrammingTest {

	static final String ATTR = "ilg.gnumcueclipse.debug.gdbjtag.openocd.";

	Shell shell;
	TabFlashProgramming tab;
	ILaunchConfigurationWorkingCopy wc;
	IProject project;

	@Before
	public void setUp() throws Exception {
		InstanceScope.INSTANCE.getNode("org.eclipse.embedcdt.debug.gdbjtag.openocd.ui").clear();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("proj");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IFolder debug = project.getFolder("Debug");
			debug.create(true, true, null);
			for (String name : new String[] { "app.bin", "app.elf", "app.txt" }) {
				debug.getFile(name).create(new ByteArrayInputStream(new byte[] { 1 }), true, null);
			}
		}
		wc = newConfiguration();
		shell = new Shell(Display.getCurrent());
		tab = new TabFlashProgramming();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	static ILaunchConfigurationWorkingCopy newConfiguration() throws Exception {
		return DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType")
				.newInstance(null, "flash");
	}

	/** setDefaults, createControl and initializeFrom, as the dialog opens a tab. */
	void open() {
		tab.setDefaults(wc);
		openWithoutDefaults();
	}

	void openWithoutDefaults() {
		tab.createControl(shell);
		tab.initializeFrom(wc);
	}

	String path(String name) {
		return project.getFile("Debug/" + name).getLocation().toString();
	}

	@SuppressWarnings("unchecked")
	<T> T widget(String name) throws Exception {
		Field field = TabFlashProgramming.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(tab);
	}

	/** Sets the widget as a user would and sends the event its listeners wait for. */
	void click(String name, boolean selected) throws Exception {
		Button button = widget(name);
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, null);
	}

	/** Selects a radio and deselects its siblings, each with its event. */
	void choose(String radio, String... siblings) throws Exception {
		for (String sibling : siblings) {
			click(sibling, false);
		}
		click(radio, true);
	}

	void type(String name, String text) throws Exception {
		Control control = widget(name);
		if (control instanceof Spinner) {
			((Spinner) control).setSelection(Integer.parseInt(text));
		} else {
			((Text) control).setText(text);
		}
	}

	String command() throws Exception {
		return this.<Text>widget("fCustomizeCommand").getText();
	}

	@Test
	public void openLoadsEveryControlFromTheConfiguration() throws Exception {
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug\\sub/app.elf");
		tab.setDefaults(wc);
		wc.setAttribute(ATTR + "flashEraseMode", "BY_SECTOR");
		wc.setAttribute(ATTR + "flashEraseLastSector", "7");
		wc.setAttribute(ATTR + "programAddress", "0x8000");
		openWithoutDefaults();

		assertEquals("app.elf", this.<Label>widget("fProjBinaryLabel1").getText());
		assertEquals("0x8000", this.<Text>widget("fProgramAddress").getText());
		assertTrue(this.<Button>widget("fUseProjectBinaryForFlash").getSelection());
		assertFalse(this.<Text>widget("fFlashFileName").getEnabled());
		assertTrue(this.<Button>widget("btnSectorErase").getSelection());
		assertFalse(this.<Button>widget("btnFullChipErase").getSelection());
		assertEquals(7, this.<Spinner>widget("spinnerLastSector").getSelection());
		assertTrue(this.<Group>widget("grpSectorParams").getVisible());
		assertFalse(this.<Group>widget("grpAddressParams").getVisible());
	}
}

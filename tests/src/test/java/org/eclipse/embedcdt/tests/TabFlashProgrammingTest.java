/*
 * Drives the Flash Programming tab in a live shell on the workbench's UI thread. The tab gets the
 * same calls the launch configuration dialog makes. Each test fills a fresh working copy, opens
 * the tab, then sets private widgets found by reflection and fires the events their listeners wait
 * for. It then checks the generated OpenOCD command, the error isValid reports, and what
 * performApply stores. Dialogs that block in their own event loop are answered by a runnable
 * queued with whenShellOpens before the button that opens them is pressed.
 */
package org.eclipse.embedcdt.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.FlashEraseDialog;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.FlashEraseDialog.EraseMode;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.TabFlashProgramming;
import org.eclipse.embedcdt.internal.debug.gdbjtag.openocd.ui.Messages;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Flash Programming tab, driven as the launch configuration dialog drives it.
 */
@RunWith(WorkbenchRunner.class)
public class TabFlashProgrammingTest {

	/**
	 * Prefix of every tab attribute read or written in the configuration; the keys below are
	 * appended to it.
	 */
	static final String ATTR = "ilg.gnumcueclipse.debug.gdbjtag.openocd.";

	Shell shell;
	TabFlashProgramming tab;
	ILaunchConfigurationWorkingCopy wc;
	IProject project;

	@Before
	public void setUp() throws Exception {
		// Clears the tab's instance preferences. performApply and the erase dialog store values
		// there that later seed setDefaults, and they would otherwise leak from one test into the
		// next.
		InstanceScope.INSTANCE.getNode("org.eclipse.embedcdt.debug.gdbjtag.openocd.ui").clear();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("proj");
		// The workspace outlives a single test, so the project and its one-byte files are created
		// only on the first run. Only the files' existence and suffixes matter.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IFolder debug = project.getFolder("Debug");
			debug.create(true, true, null);
			for (String name : new String[] { "app.bin", "app.elf", "app.txt" }) {
				debug.getFile(name).create(new ByteArrayInputStream(new byte[] { 1 }), true, null);
			}
		}
		// A fresh working copy each test, so attributes set by one test never reach another.
		wc = newConfiguration();
		shell = new Shell(Display.getCurrent());
		tab = new TabFlashProgramming();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	static ILaunchConfigurationWorkingCopy newConfiguration() throws Exception {
		// newInstance with a null container gives a local configuration named "flash", which
		// doSave can later store.
		return DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType")
				.newInstance(null, "flash");
	}

	/** setDefaults, createControl and initializeFrom, as the dialog opens a tab. */
	void open() {
		// For a new configuration the dialog calls setDefaults first. Tests that must override
		// defaults call it themselves and then openWithoutDefaults.
		tab.setDefaults(wc);
		openWithoutDefaults();
	}

	void openWithoutDefaults() {
		// The widgets must exist before initializeFrom copies the configuration into them.
		tab.createControl(shell);
		tab.initializeFrom(wc);
	}

	String path(String name) {
		// Absolute file-system path of a file in the project's Debug folder, as the tab shows it
		// in its messages.
		return project.getFile("Debug/" + name).getLocation().toString();
	}

	<T> T widget(String name) throws Exception {
		// The result type comes from the caller, so naming a field of another widget type fails
		// with ClassCastException at the caller.
		return field(tab, name);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// Only fields declared on the runtime class itself are found; an inherited field throws
		// NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/**
	 * Runs the action on the shell with this title once the event loop shows it, from that loop;
	 * a failing action closes the shell, so that the test fails instead of waiting on it.
	 */
	static void whenShellOpens(String title, Consumer<Shell> action) {
		// getCurrent is non-null only on the UI thread, which the runner uses for every test.
		Display display = Display.getCurrent();
		// The search stops after 20 seconds, so a shell that never appears lets the queued
		// runnable die.
		long deadline = System.currentTimeMillis() + 20_000;
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// Both title and visibility must match, so a shell still being built is
					// skipped until a later pass.
					if (title.equals(shell.getText()) && shell.isVisible()) {
						try {
							action.accept(shell);
						} catch (RuntimeException e) {
							e.printStackTrace();
							shell.close();
						}
						// The action runs once, on the first matching shell.
						return;
					}
				}
				if (System.currentTimeMillis() < deadline) {
					// Queues itself again, so each pass of the event loop, including a modal
					// dialog's own loop, checks for the shell again.
					display.asyncExec(this);
				}
			}
		});
	}

	/**
	 * Depth-first, in child order, each child checked before its own children. Returns the first
	 * control of the type, or null if there is none.
	 */
	static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by the button's label, which must equal the standard OK label. Returns the first
	 * match found depth-first, or null.
	 */
	static Button okButton(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && IDialogConstants.OK_LABEL.equals(((Button) child).getText())) {
				return (Button) child;
			}
			Button found = child instanceof Composite ? okButton((Composite) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void press(Control control) {
		// Calls the listeners directly with an empty event, without changing the control's state,
		// so the caller sets that state first.
		control.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets the widget as a user would and sends the event its listeners wait for. */
	void click(String name, boolean selected) throws Exception {
		Button button = widget(name);
		// Setting the selection in code sends no selection event, so the event is sent explicitly.
		button.setSelection(selected);
		press(button);
	}

	/** Selects a radio and deselects its siblings, each with its event. */
	void choose(String radio, String... siblings) throws Exception {
		// Setting a radio in code does not clear the others in its group. The siblings are cleared
		// first so that the chosen radio's event fires last and sees the final group state.
		for (String sibling : siblings) {
			click(sibling, false);
		}
		click(radio, true);
	}

	void type(String name, String text) throws Exception {
		Control control = widget(name);
		// Text.setText sends its own Modify event, so only a Spinner gets one sent here. The text
		// must be a decimal integer for a Spinner, and any other control must be a Text.
		if (control instanceof Spinner) {
			((Spinner) control).setSelection(Integer.parseInt(text));
			control.notifyListeners(SWT.Modify, new Event());
		} else {
			((Text) control).setText(text);
		}
	}

	String command() throws Exception {
		// The command box shows the command the tab builds from its widgets, or the user's own
		// text when customizing.
		return this.<Text>widget("fCustomizeCommand").getText();
	}

	@Test
	public void openLoadsEveryControlFromTheConfiguration() throws Exception {
		// The name mixes a backslash and a slash, and the label still shows only "app.elf", so
		// both count as separators.
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug\\sub/app.elf");
		tab.setDefaults(wc);
		// Set after setDefaults so these values replace the defaults that initializeFrom reads.
		wc.setAttribute(ATTR + "flashEraseMode", "BY_SECTOR");
		wc.setAttribute(ATTR + "flashEraseLastSector", "7");
		wc.setAttribute(ATTR + "programAddress", "0x8000");
		openWithoutDefaults();

		assertEquals("app.elf", this.<Label>widget("fProjBinaryLabel").getText());
		assertEquals("0x8000", this.<Text>widget("fProgramAddress").getText());
		assertTrue(this.<Button>widget("fUseProjectBinaryForFlash").getSelection());
		assertFalse(this.<Text>widget("fFlashFileName").getEnabled());
		assertTrue(this.<Button>widget("btnSectorErase").getSelection());
		assertFalse(this.<Button>widget("btnFullChipErase").getSelection());
		assertEquals(7, this.<Spinner>widget("spinnerLastSector").getSelection());
		// Only the group of the selected erase mode is visible.
		assertTrue(this.<Group>widget("grpSectorParams").getVisible());
		assertFalse(this.<Group>widget("grpAddressParams").getVisible());
	}

	@Test
	public void flashSettingsRegenerateTheCommand() throws Exception {
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "/p/app.bin");
		tab.setDefaults(wc);
		// Verify and reset start off, so the clicks below turn them on and fire their listeners.
		wc.setAttribute(ATTR + "doVerifyImage", false);
		wc.setAttribute(ATTR + "doResetAndRun", false);
		openWithoutDefaults();

		click("fDoVerifyImage", true);
		click("fDoResetAndRun", true);
		type("fProgramAddress", "0x1000");
		click("fEraseBeforeProgramming", true);
		choose("btnSectorErase", "btnFullChipErase");
		type("spinnerBankNum", "1");
		type("spinnerFirstSector", "2");
		type("spinnerLastSector", "5");
		// Bank 1, sectors 2 to 5, give the erase line; the echo and program lines carry the
		// program name and the 0x1000 address.
		assertEquals("-c \"flash erase_sector 1 2 5\" -c 'echo \"Start to program /p/app.bin to 0x1000\"' "
				+ "-c \"program /p/app.bin verify reset exit 0x1000\"", command());

		choose("fUseFileForFlash", "fUseProjectBinaryForFlash");
		type("fFlashFileName", path("app.elf"));
		// Full-chip erase still gives erase_sector, with the bank spinner's value, sectors 0 to
		// "last"; the file path replaces the project binary.
		choose("btnFullChipErase", "btnSectorErase");
		assertEquals("-c \"flash erase_sector 1 0 last\" -c 'echo \"Start to program " + path("app.elf")
				+ " to 0x1000\"' -c \"program " + path("app.elf") + " verify reset exit 0x1000\"", command());
	}

	@Test
	public void loadInRamGivesLoadVerifyAndResumePieces() throws Exception {
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "proj");
		open();
		// Erase is turned on first, so the checks below show that load-in-RAM clears and disables
		// it.
		click("fEraseBeforeProgramming", true);
		choose("fUseFileForFlash", "fUseProjectBinaryForFlash");
		type("fFlashFileName", path("app.bin"));
		type("fProgramAddress", "0x20000000");
		click("fDoLoadInRam", true);

		Button erase = widget("fEraseBeforeProgramming");
		assertFalse(erase.getSelection());
		assertFalse(erase.getEnabled());
		// The echo uses the absolute path, while load and verify use the path relative to the
		// project named in PROJECT_ATTR. The image resumes at the same address, then OpenOCD shuts
		// down.
		assertEquals("-c 'echo \"Start to program " + path("app.bin") + " to 0x20000000\"' "
				+ "-c \"load_image Debug/app.bin 0x20000000\" -c \"verify_image Debug/app.bin 0x20000000\" "
				+ "-c \"resume 0x20000000; shutdown\"", command());
	}

	@Test
	public void customizedCommandIsKeptAndReturned() throws Exception {
		open();
		click("fDoCustomizeCommand", true);
		assertTrue(this.<Text>widget("fCustomizeCommand").getEnabled());
		type("fCustomizeCommand", "-c \"reset halt\"");
		// A later settings change must not overwrite the typed command.
		click("fDoVerifyImage", false);
		assertEquals("-c \"reset halt\"", command());

		assertTrue(tab.isValid(wc));
		tab.performApply(wc);
		// The same text comes back from the configuration alone, after performApply.
		assertEquals("-c \"reset halt\"", TabFlashProgramming.calculateCustomizeCommand(wc));
	}

	void assertInvalid(String message) {
		assertFalse(tab.isValid(wc));
		assertEquals(message, tab.getErrorMessage());
	}

	@Test
	public void isValidNamesWhatIsWrong() throws Exception {
		open();
		choose("fUseFileForFlash", "fUseProjectBinaryForFlash");
		assertInvalid(Messages.StartupTab_imageFileName_not_specified);
		type("fFlashFileName", path("gone.elf"));
		// A plain path to a missing file reports "not specified". A workspace_loc variable to a
		// missing file reports "does not exist".
		assertInvalid(Messages.StartupTab_imageFileName_not_specified);
		type("fFlashFileName", "${workspace_loc:/proj/Debug/gone.elf}");
		assertInvalid(Messages.StartupTab_imageFileName_does_not_exist);
		type("fFlashFileName", path("app.txt"));
		// A .txt file is rejected, with the debugger tab's message.
		assertInvalid(Messages.GDBJtagDebuggerTab_imageFile_not_specified);
		type("fFlashFileName", path("app.bin"));
		// A .bin image needs a program address.
		assertInvalid(Messages.FlashProgrammingTab_programAddress_Error2);
		type("fFlashFileName", path("app.elf"));
		type("fProgramAddress", "4096");
		// The decimal 4096 is rejected; the same value written as 0x1000 is accepted below.
		assertInvalid(Messages.FlashProgrammingTab_programAddress_Error);

		type("fProgramAddress", "0x1000");
		assertTrue(tab.isValid(wc));
		// A valid tab clears the error message to null.
		assertEquals(null, tab.getErrorMessage());

		choose("fUseProjectBinaryForFlash", "fUseFileForFlash");
		type("fProgramAddress", "");
		click("fDoLoadInRam", true);
		// Loading in RAM needs an address even with the project binary.
		assertInvalid(Messages.FlashProgrammingTab_programAddress_Error1);
	}

	@Test
	public void workspaceBrowsePutsAVariableThatTheCommandResolves() throws Exception {
		open();
		choose("fUseFileForFlash", "fUseProjectBinaryForFlash");
		// Queued before the press, because the browse dialog blocks in its own event loop, from
		// which this runnable then runs.
		whenShellOpens(Messages.StartupTab_imageFileBrowseWs_Title, dialog -> {
			// A JFace window keeps itself as its shell's data.
			try {
				// getTreeViewer is not public, so it is reached by reflection.
				Method viewer = ElementTreeSelectionDialog.class.getDeclaredMethod("getTreeViewer");
				viewer.setAccessible(true);
				((TreeViewer) viewer.invoke(dialog.getData()))
						.setSelection(new StructuredSelection(project.getFile("Debug/app.elf")), true);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			press(okButton(dialog));
		});
		press(this.<Button>widget("fImageFileBrowseWs"));

		// The field holds the workspace variable, while the command resolves it to the absolute
		// path. With no address, the program line ends at "exit".
		assertEquals("${workspace_loc:/proj/Debug/app.elf}", this.<Text>widget("fFlashFileName").getText());
		assertTrue(command(), command().endsWith("-c \"program " + path("app.elf") + " verify reset exit\""));
	}

	@Test
	public void applyStoresEverythingAndSeedsTheNextConfiguration() throws Exception {
		open();
		choose("fUseFileForFlash", "fUseProjectBinaryForFlash");
		type("fFlashFileName", path("app.elf"));
		// The spaces are trimmed when the address is stored.
		type("fProgramAddress", " 0x2000 ");
		click("fDoVerifyImage", false);
		click("fEraseBeforeProgramming", true);
		choose("btnAddressErase", "btnFullChipErase");
		click("chkPad", true);
		tab.performApply(wc);

		assertEquals(path("app.elf"), wc.getAttribute(ATTR + "flashFileName", ""));
		assertEquals("0x2000", wc.getAttribute(ATTR + "programAddress", ""));
		assertFalse(wc.getAttribute(ATTR + "doVerifyImage", true));
		assertEquals("BY_ADDRESS", wc.getAttribute(ATTR + "flashEraseMode", ""));
		assertTrue(wc.getAttribute(ATTR + "flashErasePad", false));
		// The stored command is the box's text trimmed.
		assertEquals(command().trim(), wc.getAttribute(ATTR + "CustomizeCommand", ""));

		ILaunchConfigurationWorkingCopy next = newConfiguration();
		// A second tab's setDefaults takes the applied file source, file, address, verify and
		// erase choices, but the erase mode comes back as FULL_CHIP.
		new TabFlashProgramming().setDefaults(next);
		assertTrue(next.getAttribute(ATTR + "doUseFileForFlash", false));
		assertFalse(next.getAttribute(ATTR + "doUseProjectBinaryForFlash", true));
		assertEquals(path("app.elf"), next.getAttribute(ATTR + "flashFileName", ""));
		assertEquals("0x2000", next.getAttribute(ATTR + "programAddress", ""));
		assertFalse(next.getAttribute(ATTR + "doVerifyImage", true));
		assertTrue(next.getAttribute(ATTR + "doEraseBeforeProgramming", false));
		assertEquals(command().trim(), next.getAttribute(ATTR + "CustomizeCommand", ""));
		assertEquals("FULL_CHIP", next.getAttribute(ATTR + "flashEraseMode", ""));

		// Pressing the first Link in the tab returns its widgets to their defaults: project
		// binary, empty file and address, verify on, full-chip erase.
		press(find(shell, Link.class));
		assertTrue(this.<Button>widget("fUseProjectBinaryForFlash").getSelection());
		assertEquals("", this.<Text>widget("fFlashFileName").getText());
		assertEquals("", this.<Text>widget("fProgramAddress").getText());
		assertTrue(this.<Button>widget("fDoVerifyImage").getSelection());
		assertTrue(this.<Button>widget("btnFullChipErase").getSelection());
		assertFalse(this.<Group>widget("grpAddressParams").getVisible());
	}

	@Test
	public void savedConfigurationGivesTheTabsCommandWithoutTheTab() throws Exception {
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "/p/app.bin");
		open();
		type("fProgramAddress", "0x1000");
		click("fEraseBeforeProgramming", true);
		choose("btnSectorErase", "btnFullChipErase");
		type("spinnerLastSector", "3");
		tab.performApply(wc);
		ILaunchConfiguration saved = wc.doSave();
		// Last sector 3 with bank and first sector left at 0 gives "0 0 3".
		assertTrue(command().startsWith("-c \"flash erase_sector 0 0 3\""));
		assertEquals(command(), TabFlashProgramming.calculateCustomizeCommand(saved));

		click("fDoLoadInRam", true);
		// The saved configuration is not edited in place, so a new working copy takes the tab's
		// current state, now with load in RAM.
		wc = saved.getWorkingCopy();
		tab.performApply(wc);
		saved = wc.doSave();
		assertTrue(command().contains("-c \"load_image /p/app.bin 0x1000\""));
		assertEquals(command(), TabFlashProgramming.calculateCustomizeCommand(saved));
	}

	@Test
	public void eraseDialogRejectsBadInputAndSavesGoodInput() throws Exception {
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "/p/app.bin");
		wc.setAttribute(ATTR + "doEraseBeforeProgramming", true);
		wc.setAttribute(ATTR + "flashEraseMode", "BY_SECTOR");
		FlashEraseDialog dialog = new FlashEraseDialog(shell, wc);
		// Without blocking, open returns at once and the test drives the dialog directly.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell dialogShell = dialog.getShell();
		assertEquals(EraseMode.BY_SECTOR, dialog.getSelectedMode());
		assertTrue(this.<Button>field(dialog, "btnSectorErase").getSelection());

		// A first sector above the last must be refused on OK.
		this.<Spinner>field(dialog, "spinnerFirstSector").setSelection(5);
		this.<Spinner>field(dialog, "spinnerLastSector").setSelection(4);
		assertErrorOnOk(dialogShell, "Invalid Sector Range");

		Button sector = field(dialog, "btnSectorErase");
		Button address = field(dialog, "btnAddressErase");
		sector.setSelection(false);
		press(sector);
		address.setSelection(true);
		press(address);
		Text start = field(dialog, "txtStartAddress");
		start.setText("0xZZ");
		// "0xZZ" is not a valid hex address, so OK shows a format error.
		assertErrorOnOk(dialogShell, "Invalid Format");

		start.setText("0x08000000");
		this.<Button>field(dialog, "chkPad").setSelection(true);
		this.<Button>field(dialog, "chkUnlock").setSelection(true);
		// The length, never set here, comes out as 0x10000. Pad and unlock are written before the
		// addresses.
		assertEquals("flash erase_address pad unlock 0x08000000 0x10000", dialog.buildEraseCommand());
		press(okButton(dialogShell));
		assertTrue(dialogShell.isDisposed());

		assertEquals("BY_ADDRESS", wc.getAttribute(ATTR + "flashEraseMode", ""));
		assertEquals("0x08000000", wc.getAttribute(ATTR + "flashEraseAddress", ""));
		assertTrue(wc.getAttribute(ATTR + "flashEraseUnlock", false));
		assertTrue(wc.getAttribute(ATTR + "CustomizeCommand", "")
				.startsWith("-c \"flash erase_address pad unlock 0x08000000 0x10000\""));
		// The chosen mode is also kept in the preferences node that setUp clears.
		assertEquals("BY_ADDRESS", InstanceScope.INSTANCE.getNode("org.eclipse.embedcdt.debug.gdbjtag.openocd.ui")
				.get("flashProgramming.flashEraseMode", null));

		// With no configuration the dialog opens on full-chip erase and OK closes it.
		dialog = new FlashEraseDialog(shell, null);
		// With a null configuration the dialog opens on full-chip erase.
		dialog.setBlockOnOpen(false);
		dialog.open();
		dialogShell = dialog.getShell();
		assertTrue(this.<Button>field(dialog, "btnFullChipErase").getSelection());
		assertEquals("flash erase_chip", dialog.buildEraseCommand());
		press(okButton(dialogShell));
		assertTrue(dialogShell.isDisposed());
	}

	/** OK shows the error dialog with this title, which is closed, and the erase dialog stays open. */
	static void assertErrorOnOk(Shell dialogShell, String title) {
		// An array, so that the runnable can record that the error shell appeared.
		boolean[] shown = new boolean[1];
		whenShellOpens(title, error -> {
			shown[0] = true;
			error.close();
		});
		press(okButton(dialogShell));
		// The dialog must stay open after the error, so the user can correct the input.
		assertTrue(title, shown[0]);
		assertFalse(dialogShell.isDisposed());
	}
}

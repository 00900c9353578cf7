/*
 * Builds a launch configuration working copy, fills in the program and project as the Main tab
 * would, and hosts the Flash Programming tab in a plain shell with an error label and two buttons.
 * Apply validates the tab, writes it into the working copy, saves it and prints the stored and the
 * recalculated customize command. Flash Erase... opens the erase dialog and prints its command on
 * OK. The tab gets setDefaults, createControl and initializeFrom in that order before the shell
 * opens. Disposing the shell disposes the tab and closes the workbench.
 */
package org.eclipse.embedcdt.example;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.FlashEraseDialog;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.TabFlashProgramming;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A window in place of the launch configuration dialog: the Flash Programming tab on a new launch
 * configuration, with Apply and Flash Erase... buttons. Closing it ends the workbench.
 */
class TabWindow {

	static void open(String program, String project) throws CoreException {
		// A null container makes this a local configuration of the launch manager, always named
		// example.
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType")
				.newInstance(null, "example");
		// As the launch's Main tab would.
		if (program != null) {
			configuration.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", program);
		}
		if (project != null) {
			configuration.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project);
		}

		TabFlashProgramming tab = new TabFlashProgramming();
		// Defaults come first so that initializeFrom, once the controls exist, reads a complete
		// set of attributes into them.
		tab.setDefaults(configuration);
		Shell window = new Shell(Display.getCurrent());
		window.setText(tab.getName());
		// Three columns: the tab spans all three in the first row, and the error label, Flash
		// Erase... and Apply share the second row, with the label taking the spare width.
		window.setLayout(new GridLayout(3, false));
		tab.createControl(window);
		tab.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		tab.initializeFrom(configuration);

		Label error = new Label(window, SWT.NONE);
		error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button erase = new Button(window, SWT.PUSH);
		erase.setText("Flash Erase...");
		Button apply = new Button(window, SWT.PUSH);
		apply.setText("Apply");

		apply.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An invalid tab leaves the working copy untouched and shows the tab's own message
				// instead.
				if (!tab.isValid(configuration)) {
					error.setText(tab.getErrorMessage());
					return;
				}
				error.setText("");
				tab.performApply(configuration);
				try {
					configuration.doSave();
					// The stored customize command and the one calculated afresh from the
					// configuration are printed one after the other, so the two can be compared; a
					// failed save prints neither and shows its message in the label.
					System.out.println(configuration
							.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.CustomizeCommand", ""));
					System.out.println(TabFlashProgramming.calculateCustomizeCommand(configuration));
				} catch (CoreException ex) {
					error.setText(ex.getMessage());
				}
			}
		});
		erase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The command is taken while the dialog's widgets still stand; OK disposes them.
				String[] command = new String[1];
				// The array lets the anonymous subclass hand the command back to this listener,
				// since a captured local must be effectively final.
				FlashEraseDialog dialog = new FlashEraseDialog(window, configuration) {
					@Override
					protected void okPressed() {
						command[0] = buildEraseCommand();
						super.okPressed();
					}
				};
				// Cancel prints nothing and leaves the tab as it was.
				if (dialog.open() == Window.OK) {
					System.out.println(command[0]);
					// As the launch dialog refreshes its tabs.
					tab.initializeFrom(configuration);
				}
			}
		});
		// As the launch dialog disposes its tabs when it closes.
		window.addDisposeListener(e -> {
			tab.dispose();
			// Without this the workbench's own window would keep the application running after
			// this shell is gone.
			PlatformUI.getWorkbench().close();
		});
		window.setSize(800, 700);
		window.open();
	}
}

/*
 * Shows a modal dialog for choosing how flash is erased: the whole chip, a range of sectors in one
 * bank, or an address range with optional pad and unlock flags. createDialogArea builds the
 * widgets and then calls initializeFrom, which loads stored attributes into them and sets
 * selectedMode. The radio listeners keep selectedMode current and show only the matching parameter
 * group. On OK, validateInput checks the active mode's fields, then performApply writes every
 * field to the launch configuration and the persistent preferences and saves both. selectedMode
 * also drives buildEraseCommand, which turns the current widget values into a single erase command
 * string.
 */
package org.eclipse.embedcdt.debug.gdbjtag.openocd.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.core.preferences.PersistentPreferences;
import org.eclipse.embedcdt.internal.debug.gdbjtag.openocd.ui.Activator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class FlashEraseDialog extends Dialog {

	/**
	 * Each label is the text on a radio button only; the stored mode value is the bare string
	 * "FULL_CHIP", "BY_SECTOR" or "BY_ADDRESS", written and compared as literals in performApply
	 * and initializeFrom.
	 */
	public enum EraseMode {
		FULL_CHIP("Full Chip Erase"),
		BY_SECTOR("Erase by Sectors"),
		BY_ADDRESS("Erase by Address Range");

		private final String label;

		EraseMode(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	private Button btnFullChipErase;
	private Button btnSectorErase;
	private Button btnAddressErase;

	private Group grpSectorParams;
	private Spinner spinnerBankNum;
	private Spinner spinnerFirstSector;
	private Spinner spinnerLastSector;

	private Group grpAddressParams;
	private Text txtStartAddress;
	private Text txtLength;
	private Button chkPad;
	private Button chkUnlock;

	/**
	 * The radio listeners and initializeFrom keep this field current, and validateInput,
	 * buildEraseCommand and updateParameterGroups all branch on it instead of reading the buttons.
	 */
	private EraseMode selectedMode = EraseMode.FULL_CHIP;

	/**
	 * May be null; okPressed then skips performApply and the dialog closes without saving
	 * anything.
	 */
	private ILaunchConfigurationWorkingCopy configuration = null;

	/**
	 * Gets a copy of every value written to the configuration in performApply and is flushed at
	 * the end of it.
	 */
	private PersistentPreferences fPersistentPreferences;

	public FlashEraseDialog(Shell parentShell, final ILaunchConfigurationWorkingCopy configuration) {
		super(parentShell);
		this.configuration = configuration;
		fPersistentPreferences = Activator.getInstance().getPersistentPreferences();
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Get parent shell bounds
		Shell parentShell = getParentShell();
		// With no usable parent the dialog is centred on the primary monitor's client area, e.g. a
		// 1920-wide area and a 600-wide dialog give x = (1920 - 600) / 2 = 660.
		if (parentShell == null || parentShell.isDisposed()) {
			// Center on screen if no parent
			Rectangle monitorArea = getShell().getDisplay().getPrimaryMonitor().getClientArea();
			int x = (monitorArea.width - initialSize.x) / 2;
			int y = (monitorArea.height - initialSize.y) / 2;
			return new Point(x, y);
		}
		
		// Center on parent shell
		return super.getInitialLocation(initialSize);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Flash Erase Configuration");

		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		container.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints fix the starting area at 560 by 350 so the dialog does not resize when a
		// parameter group appears or disappears.
		gd.widthHint = 560;
		gd.heightHint = 350;
		container.setLayoutData(gd);

		// Erase Mode Group
		Group grpEraseMode = new Group(container, SWT.NONE);
		grpEraseMode.setText("Erase Mode");
		grpEraseMode.setLayout(new GridLayout(1, false));
		grpEraseMode.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		btnFullChipErase = new Button(grpEraseMode, SWT.RADIO);
		btnFullChipErase.setText(EraseMode.FULL_CHIP.getLabel());
		btnFullChipErase.setSelection(selectedMode == EraseMode.FULL_CHIP);
		btnFullChipErase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedMode = EraseMode.FULL_CHIP;
				updateParameterGroups();
			}
		});

		btnSectorErase = new Button(grpEraseMode, SWT.RADIO);
		btnSectorErase.setText(EraseMode.BY_SECTOR.getLabel());
		btnSectorErase.setSelection(selectedMode == EraseMode.BY_SECTOR);
		btnSectorErase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedMode = EraseMode.BY_SECTOR;
				updateParameterGroups();
			}
		});

		btnAddressErase = new Button(grpEraseMode, SWT.RADIO);
		btnAddressErase.setText(EraseMode.BY_ADDRESS.getLabel());
		btnAddressErase.setSelection(selectedMode == EraseMode.BY_ADDRESS);
		btnAddressErase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectedMode = EraseMode.BY_ADDRESS;
				updateParameterGroups();
			}
		});

		// All three buttons are cleared here; at the end of this method initializeFrom selects the
		// one that matches the stored mode, or, with no configuration, full-chip erase is selected.
		btnFullChipErase.setSelection(false);
		btnSectorErase.setSelection(false);
		btnAddressErase.setSelection(false);

		// Sector Parameters Group
		grpSectorParams = new Group(container, SWT.NONE);
		grpSectorParams.setText("Sector Parameters");
		GridLayout sectorLayout = new GridLayout(2, false);
		grpSectorParams.setLayout(sectorLayout);
		grpSectorParams.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Both parameter groups start hidden; updateParameterGroups, called from initializeFrom,
		// reveals the one for the loaded mode.
		grpSectorParams.setVisible(false);

		Label lblBankNum = new Label(grpSectorParams, SWT.NONE);
		lblBankNum.setText("Flash Bank Number:");

		spinnerBankNum = new Spinner(grpSectorParams, SWT.BORDER);
		spinnerBankNum.setMinimum(0);
		// Spinner limits give bank numbers 0 to 10 and sector indexes 0 to 255.
		spinnerBankNum.setMaximum(10);
		spinnerBankNum.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblFirstSector = new Label(grpSectorParams, SWT.NONE);
		lblFirstSector.setText("First Sector:");

		spinnerFirstSector = new Spinner(grpSectorParams, SWT.BORDER);
		spinnerFirstSector.setMinimum(0);
		spinnerFirstSector.setMaximum(255);
		spinnerFirstSector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblLastSector = new Label(grpSectorParams, SWT.NONE);
		lblLastSector.setText("Last Sector:");

		spinnerLastSector = new Spinner(grpSectorParams, SWT.BORDER);
		spinnerLastSector.setMinimum(0);
		spinnerLastSector.setMaximum(255);
		spinnerLastSector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Address Range Parameters Group
		grpAddressParams = new Group(container, SWT.NONE);
		grpAddressParams.setText("Address Range Parameters");
		GridLayout addrLayout = new GridLayout(2, false);
		grpAddressParams.setLayout(addrLayout);
		grpAddressParams.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		grpAddressParams.setVisible(false);

		Label lblStartAddr = new Label(grpAddressParams, SWT.NONE);
		lblStartAddr.setText("Start Address (hex):");

		txtStartAddress = new Text(grpAddressParams, SWT.BORDER | SWT.SINGLE);
		txtStartAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblLength = new Label(grpAddressParams, SWT.NONE);
		lblLength.setText("Length (bytes, hex):");

		txtLength = new Text(grpAddressParams, SWT.BORDER | SWT.SINGLE);
		txtLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		chkPad = new Button(grpAddressParams, SWT.CHECK);
		chkPad.setText("Pad to full sectors");
		// The horizontal span of 2 puts each check box on its own row across both columns of the
		// label-field grid.
		chkPad.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		chkUnlock = new Button(grpAddressParams, SWT.CHECK);
		chkUnlock.setText("Unlock before erase");
		chkUnlock.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		// Runs last, once every widget exists, so all of the null and disposed guards in
		// initializeFrom pass and each field is filled. Without a configuration the widgets keep
		// their empty values and only the full-chip button, matching selectedMode, is selected.
		if (configuration != null) {
			initializeFrom(configuration);
		} else {
			btnFullChipErase.setSelection(true);
		}

		return container;
	}

	/**
	 * Shows only the group for selectedMode; for FULL_CHIP both groups are hidden.
	 */
	private void updateParameterGroups() {
		boolean showSector = (selectedMode == EraseMode.BY_SECTOR);
		boolean showAddress = (selectedMode == EraseMode.BY_ADDRESS);

		if (grpSectorParams != null && !grpSectorParams.isDisposed()) {
			GridData sectorData = (GridData) grpSectorParams.getLayoutData();
			// Setting exclude as well as visibility makes GridLayout give a hidden group no space,
			// so the shown group moves up instead of leaving a gap.
			sectorData.exclude = !showSector;
			grpSectorParams.setVisible(showSector);
		}

		if (grpAddressParams != null && !grpAddressParams.isDisposed()) {
			GridData addressData = (GridData) grpAddressParams.getLayoutData();
			addressData.exclude = !showAddress;
			grpAddressParams.setVisible(showAddress);
		}

		// Refresh parent composite
		if (getShell() != null && !getShell().isDisposed()) {
			// The relayout runs later on the UI thread, after the current selection event or
			// dialog-area build has finished.
			getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// The shell can close between queuing and running this runnable, so disposal
					// is checked again before any widget is touched.
					if (getShell() == null || getShell().isDisposed()) {
						return;
					}
					
					Composite parent = grpSectorParams.getParent();
					if (parent != null && !parent.isDisposed()) {
						parent.layout(true, true);
					}
					
					getShell().layout(true, true);
					getShell().redraw();
					getShell().update();
				}
			});
		}
	}

	/**
	 * Reads each flash-erase attribute with a fallback default and pushes it into its widget,
	 * skipping any widget that is null or disposed. A CoreException from the configuration is
	 * logged, and the widgets are left with whatever values they had already been given.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {

			String eraseMode = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseMode",
					"FULL_CHIP");

			// Clear all selections first
			if (btnFullChipErase != null && !btnFullChipErase.isDisposed()) {
				btnFullChipErase.setSelection(false);
			}
			if (btnSectorErase != null && !btnSectorErase.isDisposed()) {
				btnSectorErase.setSelection(false);
			}
			if (btnAddressErase != null && !btnAddressErase.isDisposed()) {
				btnAddressErase.setSelection(false);
			}

			// Set the correct one based on saved value
			if (btnFullChipErase != null && !btnFullChipErase.isDisposed() && 
				btnSectorErase != null && !btnSectorErase.isDisposed() && 
				btnAddressErase != null && !btnAddressErase.isDisposed()) {
				// Any stored value other than BY_SECTOR or BY_ADDRESS, including the "FULL_CHIP"
				// default, selects full-chip erase.
				if ("BY_SECTOR".equals(eraseMode)) {
					btnSectorErase.setSelection(true);
				} else if ("BY_ADDRESS".equals(eraseMode)) {
					btnAddressErase.setSelection(true);
				} else {
					btnFullChipErase.setSelection(true);
				}
			}

			// Update selectedMode to match
			if ("BY_SECTOR".equals(eraseMode)) {
				selectedMode = EraseMode.BY_SECTOR;
			} else if ("BY_ADDRESS".equals(eraseMode)) {
				selectedMode = EraseMode.BY_ADDRESS;
			} else {
				selectedMode = EraseMode.FULL_CHIP;
			}

			if (spinnerBankNum != null && !spinnerBankNum.isDisposed()) {
				String bankNumStr = configuration.getAttribute(
						"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank", "0");
				// Numeric attributes are stored as decimal strings, so "3" selects bank 3.
				spinnerBankNum.setSelection(Integer.parseInt(bankNumStr));
			}

			if (spinnerFirstSector != null && !spinnerFirstSector.isDisposed()) {
				String firstSectorStr = configuration.getAttribute(
						"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseFirstSector", "0");
				spinnerFirstSector.setSelection(Integer.parseInt(firstSectorStr));
			}

			if (spinnerLastSector != null && !spinnerLastSector.isDisposed()) {
				String lastSectorStr = configuration.getAttribute(
						"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLastSector", "0");
				spinnerLastSector.setSelection(Integer.parseInt(lastSectorStr));
			}

			if (txtStartAddress != null && !txtStartAddress.isDisposed()) {
				String startAddressStr = configuration.getAttribute(
						"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseAddress", "0x20000000");
				txtStartAddress.setText(startAddressStr);
			}

			if (txtLength != null && !txtLength.isDisposed()) {
				String lengthStr = configuration.getAttribute(
						"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLength", "0x10000");
				txtLength.setText(lengthStr);
			}

			if (chkPad != null && !chkPad.isDisposed()) {
				boolean padValue = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashErasePad",
						false);
				chkPad.setSelection(padValue);
			}

			if (chkUnlock != null && !chkUnlock.isDisposed()) {
				boolean unlockValue = configuration.getAttribute(
						"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseUnlock", false);
				chkUnlock.setSelection(unlockValue);
			}

			updateParameterGroups();

		} catch (CoreException e) {
			Activator.log(e.getStatus());
		}
	}

	/**
	 * Writes each field to the working copy and the preferences in the same order. The mode comes
	 * from the first selected button: full chip, then sector, and BY_ADDRESS when neither of those
	 * is selected.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {

		// Save erase mode
		String eraseMode;
		if (btnFullChipErase.getSelection()) {
			eraseMode = "FULL_CHIP";
		} else if (btnSectorErase.getSelection()) {
			eraseMode = "BY_SECTOR";
		} else {
			eraseMode = "BY_ADDRESS";
		}
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseMode", eraseMode);
		fPersistentPreferences.putFlashEraseMode(eraseMode);

		// Save sector parameters
		int bankNum = spinnerBankNum.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank",
				String.valueOf(bankNum));
		fPersistentPreferences.putFlashEraseBank(String.valueOf(bankNum));

		int firstSector = spinnerFirstSector.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseFirstSector",
				String.valueOf(firstSector));
		fPersistentPreferences.putFlashEraseFirstSector(String.valueOf(firstSector));

		int lastSector = spinnerLastSector.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLastSector",
				String.valueOf(lastSector));
		fPersistentPreferences.putFlashEraseLastSector(String.valueOf(lastSector));

		// Save address range parameters
		String startAddress = txtStartAddress.getText().trim();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseAddress", startAddress);
		fPersistentPreferences.putFlashEraseAddress(startAddress);

		String length = txtLength.getText().trim();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLength", length);
		fPersistentPreferences.putFlashEraseLength(length);

		boolean pad = chkPad.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashErasePad", pad);
		fPersistentPreferences.putFlashErasePad(pad);

		boolean unlock = chkUnlock.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseUnlock", unlock);
		fPersistentPreferences.putFlashEraseUnlock(unlock);

		try {
			// Runs only after every attribute has been written, so it reads the new values from
			// the working copy. A failure here is only printed; a failure in doSave is shown, and
			// okPressed still closes the dialog.
			TabFlashProgramming.calculateAndSetCustomizeCommand(configuration);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		try {
			configuration.doSave();
		} catch (CoreException e) {
			Activator.log(e.getStatus());
			MessageDialog.openError(getShell(), "Save Failed", e.getMessage());
		}

		// Flushes the preferences last, after the configuration has been saved.
		fPersistentPreferences.flush();
	}

	@Override
	protected void okPressed() {
		// Validate inputs before closing
		if (!validateInput()) {
			return;
		}

		if (configuration != null) {
			performApply(configuration);
		}

		super.okPressed();
	}

	/**
	 * Checks only the fields for the active mode; fields of hidden modes are never rejected.
	 */
	private boolean validateInput() {
		switch (selectedMode) {
		case FULL_CHIP:
			return true;

		case BY_SECTOR:
			// Equal sectors are allowed, so 4 to 4 passes and erases a single sector, while 5 to 4
			// is rejected.
			if (getFirstSector() > getLastSector()) {
				MessageDialog.openError(getShell(), "Invalid Sector Range",
						"First sector must be less than or equal to last sector");
				return false;
			}
			return true;

		case BY_ADDRESS:
			try {
				// Lowercasing lets "0X" count as a hex prefix; "0x1F" parses its digits "1f" in
				// base 16 as 31, and "4096" parses as decimal. The parsed values are only checked,
				// never kept.
				String addr = getStartAddress().toLowerCase();
				if (addr.startsWith("0x")) {
					Long.parseLong(addr.substring(2), 16);
				} else {
					Long.parseLong(addr);
				}

				String len = getLength().toLowerCase();
				if (len.startsWith("0x")) {
					Long.parseLong(len.substring(2), 16);
				} else {
					Long.parseLong(len);
				}
				return true;
			} catch (NumberFormatException e) {
				// A blank field or a bare "0x" leaves an empty string for parseLong, which throws
				// and ends up here.
				MessageDialog.openError(getShell(), "Invalid Format", "Invalid address or length format. Use hex (0x...) or decimal");
				return false;
			}
		}

		return true;
	}

	// Public API to retrieve the selected values
	public EraseMode getSelectedMode() {
		return selectedMode;
	}

	public int getBankNum() {
		return (spinnerBankNum != null && !spinnerBankNum.isDisposed()) ? spinnerBankNum.getSelection() : 0;
	}

	public int getFirstSector() {
		return (spinnerFirstSector != null && !spinnerFirstSector.isDisposed()) ? spinnerFirstSector.getSelection() : 0;
	}

	public int getLastSector() {
		return (spinnerLastSector != null && !spinnerLastSector.isDisposed()) ? spinnerLastSector.getSelection() : 0;
	}

	public String getStartAddress() {
		// This fallback address is not the same as the "0x20000000" default that initializeFrom
		// uses when no attribute is stored.
		return (txtStartAddress != null && !txtStartAddress.isDisposed()) ? txtStartAddress.getText().trim() : "0x08000000";
	}

	public String getLength() {
		return (txtLength != null && !txtLength.isDisposed()) ? txtLength.getText().trim() : "0x10000";
	}

	public boolean isPad() {
		return (chkPad != null && !chkPad.isDisposed()) ? chkPad.getSelection() : false;
	}

	public boolean isUnlock() {
		return (chkUnlock != null && !chkUnlock.isDisposed()) ? chkUnlock.getSelection() : false;
	}

	/**
	 * Builds the erase command from selectedMode and the getters, e.g. bank 0 with sectors 2 to 5
	 * gives "flash erase_sector 0 2 5".
	 */
	public String buildEraseCommand() {
		switch (selectedMode) {
		case FULL_CHIP:
			return "flash erase_chip";

		case BY_SECTOR:
			return String.format("flash erase_sector %d %d %d", getBankNum(), getFirstSector(), getLastSector());

		case BY_ADDRESS:
			// Flags come before the operands, in this order: with both boxes checked the result is
			// "flash erase_address pad unlock 0x08000000 0x10000".
			StringBuilder cmd = new StringBuilder("flash erase_address");
			if (isPad()) {
				cmd.append(" pad");
			}
			if (isUnlock()) {
				cmd.append(" unlock");
			}
			cmd.append(String.format(" %s %s", getStartAddress(), getLength()));
			return cmd.toString();

		default:
			// Every EraseMode constant has a case above, so this is reached only if a new constant
			// is added without one.
			throw new IllegalStateException("Unknown erase mode");
		}
	}
}

/*
 * Edits how a program image is written to a target through OpenOCD and turns those settings into a
 * string of -c arguments for the GDB server. There are two parallel builders. The instance get...
 * methods read the live widgets and refill the editable command text through loadCustomizeCommand.
 * The static calculate... methods read only saved launch attributes, so launch code can get the
 * same kind of string without any UI. Both sides choose by the load-in-RAM flag: either erase,
 * echo and one program command, or echo, load_image, verify_image and resume/shutdown.
 * initializeFrom must run before any widget builder because they all read fConfiguration, and
 * performApply copies every control to both the working copy and the persistent preferences before
 * flushing them.
 */
package org.eclipse.embedcdt.debug.gdbjtag.openocd.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.embedcdt.core.EclipseUtils;
import org.eclipse.embedcdt.core.StringUtils;
import org.eclipse.embedcdt.debug.gdbjtag.core.DebugUtils;
import org.eclipse.embedcdt.debug.gdbjtag.openocd.core.preferences.PersistentPreferences;
import org.eclipse.embedcdt.internal.debug.gdbjtag.openocd.ui.Activator;
import org.eclipse.embedcdt.internal.debug.gdbjtag.openocd.ui.Messages;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * Launch-configuration tab whose widgets map one-to-one onto the openocd launch attributes. Most
 * widget changes regenerate the command text unless the customize box is ticked, and every change
 * asks the dialog to refresh.
 */
public class TabFlashProgramming extends AbstractLaunchConfigurationTab {

	// ------------------------------------------------------------------------

	// Tab name
	private static final String TAB_NAME = "Flash Programming";

	// Tab ID
	private static final String TAB_ID = "org.eclipse.embedcdt.debug.gdbjtag.openocd.ui.ui.flashgrogramming";

	// Flash file types filter
	private static String[] extensions = { "*.elf", "*.bin", "*.hex", "*.s19", "*.srec", "*.symbolsrec" };

	/**
	 * Extension without dot or star. isFileOfBin compares it after lower-casing the name, while
	 * the static load and verify builders test the suffix with a case-sensitive endsWith.
	 */
	private static String extBin = "bin";

	// ------------------------------------------------------------------------

	// Configuration.
	private ILaunchConfiguration fConfiguration;

	// Controls
	private Button fImageFileBrowseWs;
	private Button fImageFileBrowse;
	private Button fDoVerifyImage;
	private Button fDoResetAndRun;
	private Button fDoLoadInRam;
	private Button fEraseBeforeProgramming;
	private Button fUseProjectBinaryForFlash;
	private Button fUseFileForFlash;
	private Text fFlashFileName;
	private Label fProgramAddressLabel;
	private Text fProgramAddress;
	private Label fProjBinaryLabel;
	/**
	 * Bare file name of the project binary, captured by initializeFrom after stripping everything
	 * up to the last slash or backslash. initializeFromDefaults reuses it to refill the label
	 * without reading a configuration.
	 */
	private String fSavedProgName;
	/**
	 * When ticked, the text in fCustomizeCommand is used as typed. loadCustomizeCommand stops
	 * overwriting it, isValid skips every other check, and calculateCustomizeCommand returns the
	 * stored attribute.
	 */
	private Button fDoCustomizeCommand;
	private Text fCustomizeCommand;

	// Flash Erase Configuration Controls
	private Group grpFlashErase;
	/**
	 * One of these three radios is expected to be selected. Every reader tests full chip first,
	 * then sector, and treats any other state, including none selected, as the address mode.
	 */
	private Button btnFullChipErase;
	private Button btnSectorErase;
	private Button btnAddressErase;
	
	/**
	 * Shown only in sector mode. Full chip mode also reads the bank spinner inside it while the
	 * group is hidden, so the bank keeps whatever was last set or loaded.
	 */
	private Group grpSectorParams;
	private Spinner spinnerBankNum;
	private Spinner spinnerFirstSector;
	private Spinner spinnerLastSector;
	
	/**
	 * Shown only in address mode. Its start, length, pad and unlock values are ignored by the
	 * command builders in the other two modes.
	 */
	private Group grpAddressParams;
	private Text txtStartAddress;
	private Text txtLength;
	private Button chkPad;
	private Button chkUnlock;

	/**
	 * Supplies the fallbacks that initializeFrom and setDefaults use when an attribute is absent,
	 * and receives every value performApply stores; the flush at the end of performApply writes
	 * them out.
	 */
	private PersistentPreferences fPersistentPreferences;

	/**
	 * Created once per tab instance from the bundle's icon; getImage returns this same Image on
	 * every call, and dispose releases it.
	 */
	private Image download = ImageDescriptor
			.createFromURL(
					Platform.getBundle("org.eclipse.embedcdt.debug.gdbjtag.openocd.ui").getEntry("icons/download_flash.png"))
			.createImage();

	// ------------------------------------------------------------------------

	public TabFlashProgramming() {
		// Stays null until initializeFrom reads a program name, so restoring defaults before then
		// leaves the project-binary label untouched.
		fSavedProgName = null;
		// Held for the tab's lifetime and used by initializeFrom, performApply and setDefaults.
		fPersistentPreferences = Activator.getInstance().getPersistentPreferences();
	}

	// ------------------------------------------------------------------------

	@Override
	public String getName() {
		return TAB_NAME;
	}

	@Override
	public Image getImage() {
		return download;
	}

	@Override
	public void dispose() {
		download.dispose();
		super.dispose();
	}

	// ------------------------------------------------------------------------

	@Override
	public void createControl(Composite parent) {

		// Trace output is written only when the plug-in runs in debug mode.
		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.createControl() ");
		}

		Composite comp = new Composite(parent, SWT.NONE);

		setControl(comp);

		GridLayout layout = new GridLayout();
		comp.setLayout(layout);

		// Build order is also the visual top-to-bottom order. The run group, created last,
		// supplies fDoCustomizeCommand, which most listeners read, so no listener may fire during
		// construction before it exists.
		createLoadGroup(comp);
		createFlashEraseGroup(comp);
		createRunOptionGroup(comp);
		createRunGroup(comp);

		Link restoreDefaults = new Link(comp, SWT.NONE);
		restoreDefaults.setText(Messages.DebuggerTab_restoreDefaults_Link);
		restoreDefaults.setToolTipText(Messages.DebuggerTab_restoreDefaults_ToolTipText);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.END;
		// Spans every column of the tab's layout; with a default GridLayout that is a single
		// column.
		gd.horizontalSpan = ((GridLayout) (comp.getLayout())).numColumns;
		restoreDefaults.setLayoutData(gd);
		// Restoring defaults rewrites only the widgets. The launch configuration changes only when
		// the dialog later applies the tab, and scheduleUpdateJob asks the dialog to refresh its
		// validation and dirty state.
		restoreDefaults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				initializeFromDefaults();
				scheduleUpdateJob();
			}
		});
	}

	// ------------------------------------------------------------------------
	// File selector.

	private void browseButtonSelected(String title, Text text) {

		// Open a file dialog
		FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
		dialog.setText(title);
		// Uses the same extension list that isValid checks, so the dialog offers the file types
		// that validation accepts.
		dialog.setFilterExtensions(extensions);

		// Set the initial filter path according
		// to anything they've already selected
		String path = text.getText().trim();

		// Opens the dialog in the folder of the current entry; on Windows, C:\fw\app.hex gives the
		// filter path C:\fw. A path with no platform separator leaves the dialog at its own
		// default folder.
		int lastSeparatorIndex = path.lastIndexOf(File.separator);
		if (lastSeparatorIndex != -1) {
			dialog.setFilterPath(path.substring(0, lastSeparatorIndex));
		}

		// Put the result back to the text box
		path = dialog.open();
		// A null result means the dialog was cancelled, and the field keeps its old text.
		if (path != null) {
			text.setText(path);
		}
	}

	// ------------------------------------------------------------------------
	// WorkSpace File selector.

	private void browseWsButtonSelected(String title, Text text) {

		// Open a file dialog
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
				new WorkbenchLabelProvider(), new WorkbenchContentProvider());

		dialog.setTitle(title);
		dialog.setMessage(Messages.StartupTab_FileBrowseWs_Message);
		// The tree is rooted at the workspace root and sorted by resource name.
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));

		if (dialog.open() == Window.OK) {
			// Only the first selected element is used. The cast relies on the workbench content
			// provider returning workspace resources.
			IResource resource = (IResource) dialog.getFirstResult();
			String resourcePath = resource.getFullPath().toOSString();

			// Stores a variable expression instead of an absolute path; the resource
			// /proj/Debug/app.elf becomes ${workspace_loc:/proj/Debug/app.elf}, with OS
			// separators. The builders and isValid expand it again through DebugUtils.resolveAll.
			String fileLoc = VariablesPlugin.getDefault().getStringVariableManager()
					.generateVariableExpression("workspace_loc", resourcePath);
			text.setText(fileLoc);
		}
	}

	// ------------------------------------------------------------------------
	private void createLoadGroup(Composite parent) {

		// The load group holds the image source radios, the path field with two browsers, and the
		// program address.
		Group group = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);
		group.setText(Messages.FlashProgrammingTab_loadProgramImage_Text);

		// Add a composite just for padding purposes
		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 1;
		layout1.marginHeight = 0;
		comp.setLayout(layout1);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);

		Composite local = new Composite(comp, SWT.NONE);
		GridLayout layout2 = new GridLayout();
		// Four columns: a radio, the path text and two browse buttons. The project-binary label
		// and the address field span the last three, so every row fills four cells.
		layout2.numColumns = 4;
		layout2.marginHeight = 0;
		local.setLayout(layout2);
		local.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// ..........................................................
		fUseProjectBinaryForFlash = new Button(local, SWT.RADIO);
		fUseProjectBinaryForFlash.setText(Messages.FlashProgrammingTab_useProjectBinary_Label);
		fUseProjectBinaryForFlash
				.setToolTipText(Messages.FlashProgrammingTab_useProjectBinary_ToolTipText);
		fProjBinaryLabel = new Label(local, SWT.NONE);
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		// The label fills the three columns after its radio and shows the project binary's file
		// name, set by initializeFrom.
		gd2.horizontalSpan = ((GridLayout) local.getLayout()).numColumns - 1;
		fProjBinaryLabel.setLayoutData(gd2);

		// ..........................................................
		fUseFileForFlash = new Button(local, SWT.RADIO);
		fUseFileForFlash.setText(Messages.StartupTab_useFile_Label);
		fFlashFileName = new Text(local, SWT.BORDER);
		GridData gd3 = new GridData(GridData.FILL_HORIZONTAL);
		fFlashFileName.setLayoutData(gd3);
		fImageFileBrowseWs = createPushButton(local, Messages.FlashProgrammingTab_FileBrowseWs_Label,
				null);
		fImageFileBrowse = createPushButton(local, Messages.FlashProgrammingTab_FileBrowse_Label,
				null);
		// ................................................................
		fProgramAddressLabel = new Label(local, SWT.NONE);
		fProgramAddressLabel.setText(Messages.FlashProgrammingTab_programAddress_Text);
		fProgramAddressLabel.setToolTipText(Messages.FlashProgrammingTab_programAddress_ToolTipText);

		fProgramAddress = new Text(local, SWT.BORDER);
		fProgramAddress.setToolTipText(Messages.FlashProgrammingTab_programAddress_ToolTipText);

		GridData gd4 = new GridData();
		// The address field spans three cells but has no fill, so the 100-pixel width hint decides
		// its size.
		gd4.horizontalSpan = ((GridLayout) local.getLayout()).numColumns - 1;
		gd4.widthHint = 100;
		fProgramAddress.setLayoutData(gd4);

		// ................................................
		SelectionListener radioButtonListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		};
		// Shared by both radios, so switching the image source rebuilds the command text. SWT also
		// notifies the radio that loses selection, so one click can rebuild twice.
		fUseProjectBinaryForFlash.addSelectionListener(radioButtonListener);
		fUseFileForFlash.addSelectionListener(radioButtonListener);

		// This second listener sits only on the file radio. Because deselection notifies it too,
		// picking the project radio also reaches updateUseFileEnablement, which disables the file
		// controls.
		fUseFileForFlash.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUseFileEnablement();
				scheduleUpdateJob();
			}
		});

		// Every keystroke in the path rebuilds the command, and each rebuild resolves variables
		// and checks the file on disk.
		fFlashFileName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();

			}
		});
		// The address feeds the echo, program, load, verify and resume pieces, so edits here
		// rebuild the whole text.
		fProgramAddress.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();

			}
		});

		// Both browsers write into fFlashFileName, and its modify listener then rebuilds the
		// command.
		fImageFileBrowseWs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseWsButtonSelected(Messages.StartupTab_imageFileBrowseWs_Title,
						fFlashFileName);
			}
		});

		fImageFileBrowse.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				browseButtonSelected(Messages.StartupTab_imageFileBrowse_Title, fFlashFileName);
			}
		});
	}

	/**
	 * Enables the path text and both browse buttons only while the file radio is selected. The
	 * address field stays enabled in either mode because the project binary may also need it.
	 */
	private void updateUseFileEnablement() {
		final boolean enabled = fUseFileForFlash.getSelection();
		fFlashFileName.setEnabled(enabled);
		fImageFileBrowseWs.setEnabled(enabled);
		fImageFileBrowse.setEnabled(enabled);
	}

	// ------------------------------------------------------------------------
	public void createRunOptionGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.FlashProgrammingTab_flashProgrammingOptions_Text);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);

		// Add a composite just for padding purposes
		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		// Four columns place the four option check boxes on one row.
		layout1.numColumns = 4;
		layout1.marginHeight = 0;
		comp.setLayout(layout1);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);

		// --------------------------------------------------------
		fDoVerifyImage = new Button(comp, SWT.CHECK);
		fDoVerifyImage.setText(Messages.FlashProgrammingTab_doVerifyImage_Text);
		fDoVerifyImage.setToolTipText(Messages.FlashProgrammingTab_doVerifyImage_ToolTipText);

		fDoVerifyImage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		// -----------------------------------------------------------
		fDoResetAndRun = new Button(comp, SWT.CHECK);
		fDoResetAndRun.setText(Messages.FlashProgrammingTab_doResetAndRun_Text);
		fDoResetAndRun.setToolTipText(Messages.FlashProgrammingTab_doResetAndRun_ToolTipText);

		fDoResetAndRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});

		// --------------------------------------------------------
		fDoLoadInRam = new Button(comp, SWT.CHECK);
		fDoLoadInRam.setText(Messages.FlashProgrammingTab_doLoadInRam_Text);
		fDoLoadInRam.setToolTipText(Messages.FlashProgrammingTab_doLoadInRam_ToolTipText);

		fDoLoadInRam.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Loading into RAM and erasing exclude each other here. Ticking RAM clears and
				// disables the erase box; unticking RAM re-enables it but leaves it unticked.
				if (fDoLoadInRam.getSelection()) {
					fEraseBeforeProgramming.setSelection(false);
					fEraseBeforeProgramming.setEnabled(false);
				} else {
					fEraseBeforeProgramming.setEnabled(true);
				}
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		// --------------------------------------------------------
		fEraseBeforeProgramming = new Button(comp, SWT.CHECK);
		fEraseBeforeProgramming.setText(Messages.FlashProgrammingTab_eraseBeforeProgramming_Text);
		fEraseBeforeProgramming
				.setToolTipText(Messages.FlashProgrammingTab_eraseBeforeProgramming_ToolTipText);
		// Applies the same exclusion to the state present at construction; user clicks are handled
		// by the listener above.
		if (fDoLoadInRam.getSelection())
			fEraseBeforeProgramming.setEnabled(false);
		fEraseBeforeProgramming.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
	}

	// Command line for start server

	public static void calculateAndSetCustomizeCommand(ILaunchConfigurationWorkingCopy configuration)
			throws CoreException {
		// Static entry for code that holds only a working copy. A null result, which occurs when
		// customize mode is on and no command was stored, leaves the attribute unchanged.
		String customizeCommand = calculateCustomizeCommand(configuration);

		if (customizeCommand != null) {
			configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.CustomizeCommand",
					customizeCommand);
		}
	}

	/**
	 * Attribute-only counterpart of loadCustomizeCommand, so launch code can compute the argument
	 * string without the tab being shown.
	 */
	public static String calculateCustomizeCommand(ILaunchConfiguration configuration)
			throws CoreException {

		boolean doLoadInRam = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", false);
		boolean doCustomizeCommand = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doCustomizeCommand",
				false);

		// Priority order: the user-edited text wins, then the RAM sequence, otherwise the flash
		// sequence. loadCustomizeCommand makes the same choice on the widget side.
		if (doCustomizeCommand) {
			return configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.CustomizeCommand", (String) null);
		} else if (doLoadInRam) {
			return calculateCustomizeCommandInRam(configuration);
		} else {
			return calculateCustomizeCommandNoRam(configuration);
		}
	}

	/**
	 * Joins with single spaces, in this order: extra server options, echo line, load_image,
	 * verify_image, resume/shutdown. Empty pieces are skipped. Example with /p/app.bin, address
	 * 0x1000, verify and reset ticked: -c 'echo "Start to program /p/app.bin to 0x1000"' -c
	 * "load_image /p/app.bin 0x1000" -c "verify_image /p/app.bin 0x1000" -c "resume 0x1000;
	 * shutdown".
	 */
	private static String calculateCustomizeCommandInRam(ILaunchConfiguration configuration) throws CoreException {

		List<String> lst = new ArrayList<>();

		String gdbServerOtherOptions = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.gdbServerOther", (String) null);

		if (gdbServerOtherOptions != null && !gdbServerOtherOptions.isEmpty()) {
			lst.add(gdbServerOtherOptions);
		}

		String flagCommandLine = calculateFlagCommandLine(configuration);

		if (flagCommandLine != null && !flagCommandLine.isEmpty()) {
			lst.add(flagCommandLine);
		}

		String loadCommandLine = calculateLoadCommandLine(configuration);

		if (loadCommandLine != null && !loadCommandLine.isEmpty()) {
			lst.add(loadCommandLine);
		}
		String verifyCommandLine = calculateVerifyCommandLine(configuration);
		if( verifyCommandLine != null && !verifyCommandLine.isEmpty()) {
			lst.add(verifyCommandLine);
		}
		String restCommandLine =calculateRestCommandLine(configuration);
		if (restCommandLine!=null && !restCommandLine.isEmpty()) {
			lst.add(restCommandLine);
		}

		return StringUtils.join(lst.toArray(new String[0]), " ");

	}

	/**
	 * Order: extra options, erase, echo, program. Example with full-chip erase on bank 0,
	 * /p/app.hex, verify and reset: -c "flash erase_sector 0 0 last" -c 'echo "Start to program
	 * /p/app.hex"' -c "program /p/app.hex verify reset exit".
	 */
	private static String calculateCustomizeCommandNoRam(ILaunchConfiguration configuration) throws CoreException {

		List<String> lst = new ArrayList<>();

		String gdbServerOtherOptions = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.gdbServerOther",
				(String) null);

		if (gdbServerOtherOptions != null && !gdbServerOtherOptions.isEmpty()) {
			lst.add(gdbServerOtherOptions);
		}

		String eraseCommandLine = calculateEraseCommandLine(configuration);
		if (eraseCommandLine != null && !eraseCommandLine.isEmpty()) {
			lst.add(eraseCommandLine);
		}

		String flagCommandLine = calculateFlagCommandLine(configuration);
		// Only null is filtered for the echo piece. An empty echo string is still joined in.
		if (flagCommandLine != null) {
			lst.add(flagCommandLine);
		}

		String commandLine = calculateCommandLine(configuration);

		// calculateCommandLine returns null when no image file resolves, and then no program piece
		// is added.
		if (commandLine != null) {
			lst.add(commandLine);
		}

		return StringUtils.join(lst.toArray(new String[0]), " ");

	}

	/**
	 * Makes the command text editable only while the customize box is ticked. The text stays
	 * visible in both states.
	 */
	private void doCustomizeCommandChanged() {
		boolean enabled = fDoCustomizeCommand.getSelection();
		fCustomizeCommand.setEnabled(enabled);
	}

	// ------------------------------------------------------------------------
	private void loadExecutableChanged() {
		// Both of these hooks only refresh the file-control enablement, so calling them is
		// equivalent to calling updateUseFileEnablement.
		updateUseFileEnablement();
	}

	private void loadSymbolsChanged() {
		updateUseFileEnablement();
	}

	/**
	 * Regenerates the command text from the live widgets unless the user owns the text. The RAM
	 * box selects the InRam or NoRam builder. Because setText fires the text's modify listener,
	 * every rebuild also schedules a dialog update.
	 */
	private void loadCustomizeCommand() {
		if (!fDoCustomizeCommand.getSelection()) {
			String customizeCommand=null;
			if(this.fDoLoadInRam.getSelection()) {
				customizeCommand=this.getCustomizeCommandInRam();
			}else {
				customizeCommand=this.getCustomizeCommandNoRam();
			}

			// The builders always return a joined string, so the text is replaced even when every
			// piece was empty.
			if (customizeCommand != null) {
				fCustomizeCommand.setText(customizeCommand);
			}
		}
	}

	/**
	 * Widget counterpart of calculateCommandLine, building the single OpenOCD program command. For
	 * /p/app.bin with verify, reset and address 0x1000 it returns -c "program /p/app.bin verify
	 * reset exit 0x1000". It returns null, not an empty string, when no file resolves, so callers
	 * drop the piece.
	 */
	private String getCommandLine() {

		assert (fConfiguration != null);
		List<String> lst = new ArrayList<>();
		String flashFile = null;
		// The project-binary name is used as the program attribute holds it. A CoreException is
		// printed and leaves flashFile null.
		if (fUseProjectBinaryForFlash.getSelection()) {
			try {
				flashFile = CDebugUtils.getProgramName(fConfiguration);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		if (fUseFileForFlash.getSelection()) {
			String path;
			path = fFlashFileName.getText().trim();

			// Expands ${workspace_loc:...} and other variables against the saved attributes. If
			// that fails the raw text is kept, and the isFile check below usually rejects it.
			try {
				path = DebugUtils.resolveAll(path, fConfiguration.getAttributes());
			} catch (CoreException e) {
				e.printStackTrace();
			}
			File pathfile = new File(path);
			// Only an existing regular file counts. Backslashes become forward slashes, so
			// C:\fw\app.bin is emitted as C:/fw/app.bin inside the quoted command.
			if (path.length() > 0 && pathfile.isFile()) {
				IPath absolutePath = new Path(path);
				flashFile = absolutePath.toPath().toString().replace("\\", "/");

			}
		}
		if (flashFile != null && !flashFile.isEmpty()) {
			lst.add("program");
			lst.add(flashFile);
			if (fDoVerifyImage.getSelection()) {
				lst.add("verify");
			}
			if (fDoResetAndRun.getSelection()) {
				lst.add("reset");
			}
			// exit ends the word list before the optional address, which is appended after it.
			lst.add("exit");

			String programaddress = fProgramAddress.getText();
			// The address is appended only when it starts with 0x or 0X; isValid rejects other
			// non-empty forms before a launch.
			if ((programaddress != null) && (programaddress.length() > 0)) {
				if (programaddress.startsWith("0x") || programaddress.startsWith("0X"))
					lst.add(programaddress);
			}
		}else {
			return null;
		}

		// Combine all
		if (lst.size() > 0) {
			return "-c \"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";
		} else {
			return "";
		}

	}

	/**
	 * A CoreException from any builder stops the remaining pieces but keeps those already
	 * gathered, so the text may be partial rather than empty.
	 */
	private String getCustomizeCommandNoRam() {

		List<String> lst = new ArrayList<>();

		String gdbServerOtherOptions;
		gdbServerOtherOptions = getGdbServerOtherOptions();
		// getGdbServerOtherOptions already maps empty to null, so a null check is enough
		// here.
		if (gdbServerOtherOptions != null) {
			lst.add(gdbServerOtherOptions);
		}

		try {
			String eraseCommandLine = getEraseCommandLine();
			if (eraseCommandLine != null && !eraseCommandLine.isEmpty()) {
				lst.add(eraseCommandLine);
			}
			String flagCommandLine = getFlagCommandLine();
			if (flagCommandLine != null) {
				lst.add(flagCommandLine);
			}
			String commandLine = getCommandLine();
			if (commandLine != null) {
				lst.add(commandLine);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return StringUtils.join(lst.toArray(new String[0]), " ");
	}

	/**
	 * Only non-empty pieces are added. This path runs with the RAM box ticked, so
	 * getRestCommandLine always contributes at least shutdown.
	 */
	private String getCustomizeCommandInRam() {
		List<String> lst = new ArrayList<>();

		String gdbServerOtherOptions;
		gdbServerOtherOptions = getGdbServerOtherOptions();
		if (gdbServerOtherOptions != null) {
			lst.add(gdbServerOtherOptions);
		}
		try {
			String flagCommandLine = getFlagCommandLine();
			if (flagCommandLine != null && !flagCommandLine.isEmpty()) {
				lst.add(flagCommandLine);
			}
			String loadCommandLine = getLoadCommandLine();
			if (loadCommandLine != null && !loadCommandLine.isEmpty()) {
				lst.add(loadCommandLine);
			}
			String verifyCommandLine=getVerifyCommandLine();
			if ( verifyCommandLine != null && !verifyCommandLine.isEmpty()) {
				lst.add(verifyCommandLine);
			}
			
			String restCommandLine=getRestCommandLine();
			if (restCommandLine!=null && !restCommandLine.isEmpty()) {
				lst.add(restCommandLine);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return StringUtils.join(lst.toArray(new String[0]), " ");
	}

	/**
	 * Returns the raw options string. The configuration attribute is used, with the
	 * persistent preference as fallback when the attribute is absent; empty becomes null, and a
	 * read failure is logged and also gives null.
	 */
	private String getGdbServerOtherOptions() {

		assert (fConfiguration != null);
		// Other options
		String stringGdbServerOtherOptions = null;
		try {
			stringGdbServerOtherOptions = fConfiguration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.gdbServerOther",
					fPersistentPreferences.getGdbServerOtherOptions());
			if (stringGdbServerOtherOptions == null || stringGdbServerOtherOptions.isEmpty())
				return null;
			return stringGdbServerOtherOptions;
		} catch (CoreException e) {
			Activator.log(e);
			return null;
		}

	}

	/**
	 * Builds an OpenOCD echo that announces the write, e.g. -c 'echo "Start to program /p/app.elf
	 * to 0x1000"'. The outer single quotes keep the inner double-quoted message together. Unlike
	 * the program command, the address is appended here whatever its prefix.
	 */
	public String getFlagCommandLine() throws CoreException {

		assert (fConfiguration != null);
		List<String> lst = new ArrayList<>();

		String flashFile = null;
		if (fUseProjectBinaryForFlash.getSelection()) {
			try {
				flashFile = CDebugUtils.getProgramName(fConfiguration);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		if (fUseFileForFlash.getSelection()) {
			String path;
			path = fFlashFileName.getText().trim();

			// Unlike getCommandLine, a resolve failure here propagates as a CoreException, and the
			// caller then abandons the pieces still to come.
			path = DebugUtils.resolveAll(path, fConfiguration.getAttributes());

			File pathfile = new File(path);
			if (path.length() > 0 && pathfile.isFile()) {
				IPath absolutePath = new Path(path);
				flashFile = absolutePath.toPath().toString().replace("\\", "/");

			}
		}

		if ((flashFile != null) && (!flashFile.isEmpty())) {
			lst.add("Start to program");
			lst.add(flashFile);
			String programaddress = fProgramAddress.getText();
			if (programaddress.length() > 0) {
				lst.add("to");
				lst.add(programaddress);
			}
		}

		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "'echo \"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"'";

			return StringUtils.join(cmdLineArray, " ");
		} else {
			// An empty string, not null, signals that there is no echo.
			return "";
		}
	}

	public String getLoadCommandLine() throws CoreException {

		assert (fConfiguration != null);

		// load_image is emitted only while the RAM box is ticked; in flash mode the program
		// command writes the image instead.
		if (!fDoLoadInRam.getSelection())
			return "";
		List<String> lst = new ArrayList<>();
		String flashFile = null;
		if (fUseProjectBinaryForFlash.getSelection()) {
			try {
				flashFile = CDebugUtils.getProgramName(fConfiguration);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if (fUseFileForFlash.getSelection()) {
			String path;
			path = fFlashFileName.getText().trim();

			path = DebugUtils.resolveAll(path, fConfiguration.getAttributes());

			File pathfile = new File(path);
			if (path.length() > 0 && pathfile.isFile()) {
				IPath absolutePath = new Path(path);
				// On this path the file must lie inside the launch's project. The absolute path is
				// made relative to the project location, so /ws/proj/Debug/app.bin under /ws/proj
				// is emitted as Debug/app.bin. A file outside the project, or no project at all,
				// leaves flashFile null and gives an empty result.
				IProject project = EclipseUtils.getProjectByLaunchConfiguration(fConfiguration);
				if (project != null) {
					IFile file = project.getFile(absolutePath.makeRelativeTo(project.getLocation()));
					if (file.exists()) {
						IPath relativePath = file.getProjectRelativePath();
						flashFile = relativePath.toString();
					}
				}
			}
		}
		if (flashFile != null && (!flashFile.isEmpty())) {
			lst.add("load_image");
			lst.add(flashFile);
		}
		String programaddress = fProgramAddress.getText();
		// Only raw .bin images get the address appended as the load base; the other accepted
		// formats are passed without one.
		if (flashFile != null && isFileOfBin(flashFile)) {
			lst.add(programaddress);
		}

		// TODO: factor out
		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";
			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}
	/**
	 * Emits verify_image, resolving the file exactly as getLoadCommandLine does. It only does so
	 * while both the verify and RAM boxes are ticked; in flash mode, verification is the verify
	 * word inside the program command.
	 */
	public String getVerifyCommandLine() throws CoreException {

		assert (fConfiguration != null);

		if(!fDoVerifyImage.getSelection() ) {
			return "";
		}
		List<String> lst = new ArrayList<>();
		String flashFile = null;
		if (fUseProjectBinaryForFlash.getSelection()) {
			try {
				flashFile = CDebugUtils.getProgramName(fConfiguration);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if (fUseFileForFlash.getSelection()) {
			String path;
			path = fFlashFileName.getText().trim();

			path = DebugUtils.resolveAll(path, fConfiguration.getAttributes());

			File pathfile = new File(path);
			if (path.length() > 0 && pathfile.isFile()) {
				IPath absolutePath = new Path(path);
				IProject project = EclipseUtils.getProjectByLaunchConfiguration(fConfiguration);
				if (project != null) {
					IFile file = project.getFile(absolutePath.makeRelativeTo(project.getLocation()));
					if (file.exists()) {
						IPath relativePath = file.getProjectRelativePath();
						flashFile = relativePath.toString();
					}
				}
			}
		}
		if (! fDoVerifyImage.getSelection() ) {
			return "";
		}
		// The RAM condition is tested again here, so with RAM unticked the list stays empty and
		// the result is an empty string.
		if (flashFile != null && (!flashFile.isEmpty()) && fDoLoadInRam.getSelection()) {
			lst.add("verify_image");
			lst.add(flashFile);
		}
		String programaddress = fProgramAddress.getText();
		// As with load_image, only .bin images carry the address into verify_image.
		if (flashFile != null && isFileOfBin(flashFile)) {
			lst.add(programaddress);
		}

		// TODO: factor out
		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";
			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}
	/**
	 * Tail of the RAM sequence: an optional resume at the address, then shutdown, e.g. -c "resume
	 * 0x1000; shutdown". It returns empty only when reset, verify and RAM are all unticked;
	 * otherwise the list always holds shutdown.
	 */
	public String getRestCommandLine() throws CoreException{

		assert (fConfiguration != null);

		if(!fDoResetAndRun.getSelection() && ! fDoVerifyImage.getSelection() && !fDoLoadInRam.getSelection()) {
			return "";
		}
		List<String> lst = new ArrayList<>();
		if (fDoResetAndRun.getSelection()) {
			String programaddress = fProgramAddress.getText();
			if ((programaddress != null) && (programaddress.length() > 0)) {
				// resume is added only for an address with a 0x or 0X prefix. Without one, only
				// shutdown is sent.
				if (programaddress.startsWith("0x") || programaddress.startsWith("0X")) {
					lst.add("resume " + programaddress + ";");
				}
			}

		}
		lst.add("shutdown");

		// TODO: factor out
		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";
			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}

	}

	/**
	 * Empty unless the erase box is ticked. Full chip gives flash erase_sector <bank> 0 last,
	 * sectors give flash erase_sector <bank> <first> <last>, and address range gives flash
	 * erase_address [pad] [unlock] <start> <length>. Sector mode with bank 1 and sectors 2 to 5
	 * yields -c "flash erase_sector 1 2 5".
	 */
	public String getEraseCommandLine() throws CoreException{

		assert (fConfiguration != null);
		if (!fEraseBeforeProgramming.getSelection()) {
			return "";
		}		// Get the selected erase mode from the radio buttons
		String eraseMode;
		// Uses the same radio-to-mode mapping as performApply, so the command text matches the
		// mode that gets saved.
		if (btnFullChipErase.getSelection()) {
			eraseMode = "FULL_CHIP";
		} else if (btnSectorErase.getSelection()) {
			eraseMode = "BY_SECTOR";
		} else { // btnAddressErase is selected
			eraseMode = "BY_ADDRESS";
		}
		
		String eraseCommand = null;
		
		// Generate erase command based on the selected mode
		if ("FULL_CHIP".equals(eraseMode)) {
			// For full chip erase, use the selected bank number with "0 last" for sectors
			int bankNum = spinnerBankNum.getSelection();
			// The bank comes from the sector group's spinner even though that group is hidden in
			// this mode.
			eraseCommand = String.format("flash erase_sector %d 0 last", bankNum);
			
		} else if ("BY_SECTOR".equals(eraseMode)) {
			// For sector erase, use the selected bank number and sector range
			int bankNum = spinnerBankNum.getSelection();
			int firstSector = spinnerFirstSector.getSelection();
			int lastSector = spinnerLastSector.getSelection();
			// First and last are not compared with each other, so a range such as 5 to 2 is passed
			// on as entered.
			eraseCommand = String.format("flash erase_sector %d %d %d", bankNum, firstSector, lastSector);
			
		} else if ("BY_ADDRESS".equals(eraseMode)) {
			// For address erase, use pad and unlock options if selected
			String startAddress = txtStartAddress.getText().trim();
			// Start and length are inserted as typed after trimming; only the pad and unlock words
			// depend on the check boxes.
			String length = txtLength.getText().trim();
			boolean pad = chkPad.getSelection();
			boolean unlock = chkUnlock.getSelection();
			
			// Build the command with options
			StringBuilder cmd = new StringBuilder("flash erase_address");
			if (pad) {
				cmd.append(" pad");
			}
			if (unlock) {
				cmd.append(" unlock");
			}
			// With both options ticked this reads flash erase_address pad unlock <start> <length>,
			// pad always before unlock.
			cmd.append(String.format(" %s %s", startAddress, length));
			eraseCommand = cmd.toString();
		}
		
		// Wrap the command as a -c argument
		if (eraseCommand != null && !eraseCommand.isEmpty()) {			
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + eraseCommand + "\"";
			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}

	/**
	 * Attribute-only counterpart of getCommandLine. It reads verify, reset and address from the
	 * saved configuration, so it reflects the last apply rather than unsaved widget edits, and
	 * returns null when no image file resolves.
	 */
	private static String calculateCommandLine(ILaunchConfiguration configuration) throws CoreException {
		List<String> lst = new ArrayList<>();
		String flashFile = calculateFlashFile(configuration);

		if (flashFile != null && (!flashFile.isEmpty())) {
			lst.add("program");
			lst.add(flashFile);
			boolean doVerifyImage = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doVerifyImage",
					false);
			if (doVerifyImage) {
				lst.add("verify");
			}
			boolean doResetAndRun = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doResetAndRun",
					false);
			if (doResetAndRun)
				lst.add("reset");
			lst.add("exit");

			// TODO: factor out
			String programAddress = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", (String) null);
			// Same prefix rule as the widget builder: an address without 0x or 0X is left out of
			// the program command.
			if ((programAddress != null) && (programAddress.length() > 0)) {
				if (programAddress.startsWith("0x") || programAddress.startsWith("0X"))
					lst.add(programAddress);
			}
		}else {
			return null;
		}

		// Combine all
		if (lst.size() > 0) {
			return "-c \"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";
		} else {
			return "";
		}
	}

	/**
	 * Same echo line as getFlagCommandLine, built from attributes. A null or empty address
	 * attribute omits the "to <address>" part.
	 */
	private static String calculateFlagCommandLine(ILaunchConfiguration configuration) throws CoreException {
		List<String> lst = new ArrayList<>();

		String flashFile = calculateFlashFile(configuration);

		if ((flashFile != null) && (!flashFile.isEmpty())) {
			lst.add("Start to program");
			lst.add(flashFile);
			String programAddress = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", (String) null);
			if (programAddress != null && (programAddress.length() > 0)) {
				lst.add("to");
				lst.add(programAddress);
			}
		}

		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "'echo \"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"'";

			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}

	/**
	 * Uses the absolute path from calculateFlashFile, not the project-relative path the widget
	 * builder produces.
	 */
	private static String calculateLoadCommandLine(ILaunchConfiguration configuration) throws CoreException {
		boolean doLoadInRam = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", false);
		if (!doLoadInRam)
			return "";
		List<String> lst = new ArrayList<>();
		String flashFile = calculateFlashFile(configuration);
		if (flashFile != null && (!flashFile.isEmpty())) {
			lst.add("load_image");
			lst.add(flashFile);

		}
		String programAddress=configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", (String)null); 
		// A case-sensitive suffix test on the resolved path, so app.bin gets the address and
		// APP.BIN does not.
		if(flashFile!= null && flashFile.endsWith("."+extBin)) {
			lst.add(programAddress);
		}


		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";

			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}
	/**
	 * Empty unless both the verify and RAM attributes are true, matching the widget builder's
	 * condition.
	 */
	private static String calculateVerifyCommandLine(ILaunchConfiguration configuration) throws CoreException {

		boolean doVerifyImage = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doVerifyImage", false);

		if(!doVerifyImage) return "";
		
		boolean doLoadInRam = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", false);
		if (!doLoadInRam)
			return "";
		List<String> lst = new ArrayList<>();
		String flashFile = calculateFlashFile(configuration);
		if (flashFile != null && (!flashFile.isEmpty())) {
			lst.add("verify_image");
			lst.add(flashFile);
		}
		String programAddress=configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", (String)null); 
		// Same case-sensitive .bin rule as calculateLoadCommandLine.
		if(flashFile!= null && flashFile.endsWith("."+extBin)) {
			lst.add(programAddress);
		}


		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";

			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}
	
	/**
	 * Returns empty only when reset, verify and RAM are all false. Otherwise it returns at least
	 * -c "shutdown", with resume <address>; in front when reset is set and the address has a 0x
	 * prefix.
	 */
	private static String calculateRestCommandLine(ILaunchConfiguration configuration) throws CoreException {

		boolean doResetAndRun = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doResetAndRun", false);
		boolean doVerifyImage = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doVerifyImage", false);
		boolean doLoadInRam = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", false);
		

		if(!doResetAndRun && !doVerifyImage && !doLoadInRam) return "";
		
		List<String> lst=new ArrayList<>();
		if(doResetAndRun){
			String programAddress=configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", (String)null); 
			if(programAddress!= null && programAddress.length()>0) {
				if(programAddress.startsWith("0x") || programAddress.startsWith("0X")) {
					lst.add("resume "+programAddress+";");
				}
			}
		}
		lst.add("shutdown");

		// TODO: factor out
		// Combine all
		if (lst.size() > 0) {
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + StringUtils.join(lst.toArray(new String[0]), " ") + "\"";

			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}
	
	/**
	 * The mode defaults to FULL_CHIP when the attribute is missing, and any other unknown mode
	 * string produces no erase piece. performApply stores bank and sectors as decimal strings that
	 * are parsed here; a non-numeric value makes Integer.parseInt throw NumberFormatException out
	 * of this method.
	 */
	private static String calculateEraseCommandLine(ILaunchConfiguration configuration) throws CoreException {
		boolean doEraseBeforeProgramming = configuration.getAttribute(
				"ilg.gnumcueclipse.debug.gdbjtag.openocd.doEraseBeforeProgramming", false);
		if (!doEraseBeforeProgramming) {
			return "";
		}
		
		// Get erase mode
		String eraseMode = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseMode", 
				"FULL_CHIP");
		
		String eraseCommand = null;
		
		// Generate erase command based on the selected mode
		if ("FULL_CHIP".equals(eraseMode)) {
			// For full chip erase, use the selected bank number with "0 last" for sectors
			int bankNum = Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank", 
					"0"));
			// Same full-chip form as the widget builder: every sector from 0 to last in the chosen
			// bank.
			eraseCommand = String.format("flash erase_sector %d 0 last", bankNum);
			
		} else if ("BY_SECTOR".equals(eraseMode)) {
			// For sector erase, use the selected bank number and sector range
			int bankNum = Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank", 
					"0"));
			int firstSector = Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseFirstSector", 
					"0"));
			int lastSector = Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLastSector", 
					"0"));
			// Bank 1, sectors 2 to 5 gives flash erase_sector 1 2 5.
			eraseCommand = String.format("flash erase_sector %d %d %d", bankNum, firstSector, lastSector);
			
		} else if ("BY_ADDRESS".equals(eraseMode)) {
			// For address erase, use pad and unlock options if selected
			String startAddress = configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseAddress", 
					"0x20000000");
			// Start and length are strings, inserted without parsing; the literal defaults apply
			// only when the attributes are absent.
			String length = configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLength", 
					"0x10000");
			boolean pad = configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashErasePad", 
					false);
			boolean unlock = configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseUnlock", 
					false);
			
			// Build the command with options
			StringBuilder cmd = new StringBuilder("flash erase_address");
			if (pad) {
				cmd.append(" pad");
			}
			if (unlock) {
				cmd.append(" unlock");
			}
			cmd.append(String.format(" %s %s", startAddress, length));
			eraseCommand = cmd.toString();
		}
		
		// Wrap the command as a -c argument
		if (eraseCommand != null && !eraseCommand.isEmpty()) {			
			String[] cmdLineArray = new String[2];
			cmdLineArray[0] = "-c";
			cmdLineArray[1] = "\"" + eraseCommand + "\"";
			return StringUtils.join(cmdLineArray, " ");
		} else {
			return "";
		}
	}

	/**
	 * The project binary name is used if that flag is set, and is replaced by the resolved file
	 * path when the file flag is set and the path names an existing regular file. Returns null
	 * when neither gives a file, and the program, echo, load and verify builders then produce
	 * nothing.
	 */
	private static String calculateFlashFile(ILaunchConfiguration configuration) throws CoreException {
		boolean useProjectBinary=configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseProjectBinaryForFlash", false);
		boolean useFileForFlash=configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseFileForFlash", false);
		String flashFile=null;

		if(useProjectBinary) {
			try {
				// A failure to read the program name is printed and leaves flashFile null instead
				// of aborting the command build.
				flashFile=CDebugUtils.getProgramName(configuration);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if(useFileForFlash) {
			String path;
			path=configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashFileName", (String)null);
			if(path!=null) {
				path = DebugUtils.resolveAll(path, configuration.getAttributes());
	
				File pathfile = new File(path);
				if (path.length() > 0 && pathfile.isFile()) {
					IPath absolutePath = new Path(path);
					// Backslashes become forward slashes, as on the widget side, so C:\fw\app.hex
					// becomes C:/fw/app.hex.
					flashFile = absolutePath.toPath().toString().replace("\\", "/");
	
				}
			}
		}

		return flashFile;
	}

	// ------------------------------------------------------------------------
	public void createRunGroup(Composite parent) {

		// ---- Run Group ----------------------------------------------------

		Group group = new Group(parent, SWT.NONE);
		// The run group holds the customize check box and the multi-line command text spanning the
		// row beneath it.
		group.setText(Messages.FlashProgrammingTab_runGroup_Text);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(gd);

		// Add a composite just for padding purposes
		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		layout1.numColumns = 4;
		layout1.marginHeight = 0;
		comp.setLayout(layout1);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(gd1);

		// --------------------------------------------------------

		fDoCustomizeCommand = new Button(comp, SWT.CHECK);
		fDoCustomizeCommand.setText(Messages.FlashProgrammingTab_doCustomizeCommand_Text);
		fDoCustomizeCommand.setToolTipText(Messages.FlashProgrammingTab_doCustomizeCommand_ToolTipText);

		// Multi-line wrapped text for the whole generated or hand-written argument string;
		// performApply stores it trimmed.
		fCustomizeCommand = new Text(comp, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI | SWT.BORDER);
		fCustomizeCommand.setToolTipText(Messages.FlashProgrammingTab_runCommands_ToolTipText);

		GridData gd2 = new GridData(GridData.FILL_BOTH);

		gd2.heightHint = 120;
		// Spans all four columns below the check box and is 120 pixels tall.
		gd2.horizontalSpan = ((GridLayout) comp.getLayout()).numColumns;
		fCustomizeCommand.setLayoutData(gd2);

		// -----------------------------------------------------

		fDoCustomizeCommand.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Toggling the box only changes editability. Unticking it does not regenerate the
				// text until another setting changes.
				doCustomizeCommandChanged();
				scheduleUpdateJob();
			}
		});

		// Hand edits only schedule a dialog update and never trigger regeneration, so typed text
		// is not overwritten while the user types.
		ModifyListener scheduleUpdateJobModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				scheduleUpdateJob();
			}
		};
		fCustomizeCommand.addModifyListener(scheduleUpdateJobModifyListener);
	}

	// ------------------------------------------------------------------------

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// The base class check runs first; a failure there returns before any message of this tab
		// is set.
		if (!super.isValid(launchConfig))
			return false;

		// Clears earlier messages so that a tab that is now valid shows none.
		setErrorMessage(null);
		setMessage(null);

		// A hand-written command bypasses every file and address check below.
		if (fDoCustomizeCommand.getSelection())
			return true;

		String programaddress = fProgramAddress.getText().trim();

		// Without the project binary, the file entry must be non-empty, resolve to a regular file,
		// exist, have an accepted extension, and, for .bin, have an address. The first failing
		// step sets its message and returns false.
		if (!fUseProjectBinaryForFlash.getSelection()) {
			if (fFlashFileName.getText().trim().isEmpty()) {
				setErrorMessage(Messages.StartupTab_imageFileName_not_specified);
				return false;
			}

			try {
				String path = fFlashFileName.getText().trim();
				// Resolves against the attributes of the configuration under validation, so
				// variables expand the same way the builders expand them.
				path = DebugUtils.resolveAll(path, launchConfig.getAttributes());
				IPath filePath = new Path(path);

				File file = new File(path);
				if (!file.isFile()) {
					setErrorMessage(Messages.StartupTab_imageFileName_not_specified);
					return false;
				}

				if (!filePath.toFile().exists()) {
					setErrorMessage(Messages.StartupTab_imageFileName_does_not_exist);
					return false;
				}

				if (!isFileOfGivenExtensions(path, extensions)) {
					setErrorMessage(Messages.GDBJtagDebuggerTab_imageFile_not_specified);
					return false;
				}

				// A .bin image has no address of its own, so an address is required before it can
				// be written.
				if (isFileOfBin(path)) {
					if (programaddress.length() <= 0) {
						setErrorMessage(Messages.FlashProgrammingTab_programAddress_Error2);
						return false;
					}
				}

			} catch (CoreException e) {
				// A resolve failure is reported as a missing file.
				setErrorMessage(Messages.StartupTab_imageFileName_does_not_exist);
				return false;
			}

		}

		// Any non-empty address must carry the 0x or 0X prefix; 4096 is rejected while 0x1000
		// passes.
		if (programaddress.length() > 0) {
			if ((!programaddress.startsWith("0x")) && (!programaddress.startsWith("0X"))) {
				setErrorMessage(Messages.FlashProgrammingTab_programAddress_Error);
				return false;
			}
		}
		// Loading into RAM always requires an address, whatever the file type.
		if (fDoLoadInRam.getSelection() && programaddress.length() <= 0) {
			setErrorMessage(Messages.FlashProgrammingTab_programAddress_Error1);
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------
	@Override
	public String getId() {
		return TAB_ID;
	}

	// ------------------------------------------------------------------------
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {

		// Debug trace of the configuration name and the tab's dirty state before loading.
		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.initializeFrom() " + configuration.getName() + ", dirty=" + isDirty());
		}

		// Save a copy, will be used for widget selection events.
		fConfiguration = configuration;


		// Make sure the controls reflect the values of the configuration.
		try {

			boolean booleanDefault;

			// Each control takes the configuration attribute and falls back to the persistent
			// preference when the attribute is absent. setText on the file and address fields
			// fires their modify listeners, which may rebuild the command text early; the command
			// text is set again further down.
			booleanDefault = fPersistentPreferences.getUseProjectBinaryForFlash();
			fUseProjectBinaryForFlash.setSelection(
					configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseProjectBinaryForFlash", booleanDefault));

			booleanDefault = fPersistentPreferences.getDoUseFileForFlash();
			fUseFileForFlash.setSelection(
					configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseFileForFlash", booleanDefault));

			String stringDefault;
			stringDefault = fPersistentPreferences.getFlashFileName();
			fFlashFileName
					.setText(configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashFileName", stringDefault));
			stringDefault = fPersistentPreferences.getProgramAddress();
			fProgramAddress
					.setText(configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", stringDefault));

			// The label shows only the file name: Debug\app.elf and Debug/app.elf both become
			// app.elf, because the two separators are stripped one after the other.
			String programName = CDebugUtils.getProgramName(configuration);
			if (programName != null) {
				int lastSlash = programName.lastIndexOf('\\');
				if (lastSlash >= 0) {
					programName = programName.substring(lastSlash + 1);
				}
				lastSlash = programName.lastIndexOf('/');
				if (lastSlash >= 0) {
					programName = programName.substring(lastSlash + 1);
				}

				fProjBinaryLabel.setText(programName);
			}
			// Saved even when null, so initializeFromDefaults then leaves the label alone.
			fSavedProgName = programName;

			booleanDefault = fPersistentPreferences.getDoVerifyImage();
			fDoVerifyImage.setSelection(
					configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doVerifyImage", booleanDefault));

			booleanDefault = fPersistentPreferences.getDoResetAndRun();
			fDoResetAndRun.setSelection(
					configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doResetAndRun", booleanDefault));

			booleanDefault = fPersistentPreferences.getDoLoadInRam();
			fDoLoadInRam
					.setSelection(configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", booleanDefault));

			booleanDefault = fPersistentPreferences.getDoEraseBeforeProgramming();
			fEraseBeforeProgramming.setSelection(configuration
					.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doEraseBeforeProgramming", booleanDefault));

			booleanDefault = fPersistentPreferences.getDoCustomizeCommand();
			fDoCustomizeCommand.setSelection(
					configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doCustomizeCommand", booleanDefault));

			// The fallback for the command text is the preference, replaced by a freshly generated
			// command; a stored attribute still wins. The command is generated before the erase
			// controls are loaded further down, so its erase piece uses their previous state.
			stringDefault = fPersistentPreferences.getCustomizeCommand();
			// Set the default command based on the current mode
			String customizeCommand=null;
			if(fDoLoadInRam.getSelection()) {
				customizeCommand = getCustomizeCommandInRam();
			}else {
				customizeCommand = getCustomizeCommandNoRam();
			}
			if (customizeCommand != null) {
				stringDefault = customizeCommand;
			}
			// When the attribute is absent, a new configuration shows the generated command
			// instead of a stale preference.
			fCustomizeCommand.setText(
					configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.CustomizeCommand", stringDefault));

			// Handle controls enable
			doCustomizeCommandChanged();
			// Enablement is derived from the selections just loaded, because programmatic
			// setSelection fires no selection events.
			loadExecutableChanged();
			loadSymbolsChanged();

			// Handle controls enable
			updateUseFileEnablement();

		} catch (CoreException e) {
			// Only logged; the erase settings below are still loaded.
			Activator.log(e.getStatus());
		}
		// Initialize Flash Erase Configuration settings
		try {
			// A missing or unknown mode falls back to full chip.
			String eraseMode = configuration.getAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseMode", 
					"FULL_CHIP");
			// All three radios are cleared first because selecting one radio programmatically does
			// not clear its siblings.
			btnFullChipErase.setSelection(false);
			btnSectorErase.setSelection(false);
			btnAddressErase.setSelection(false);
			
			if ("BY_SECTOR".equals(eraseMode)) {
				btnSectorErase.setSelection(true);
			} else if ("BY_ADDRESS".equals(eraseMode)) {
				btnAddressErase.setSelection(true);
			} else { 
				btnFullChipErase.setSelection(true);
			}
			
			// Parses stored decimal strings. A non-numeric value throws NumberFormatException,
			// which the CoreException catch does not handle.
			spinnerBankNum.setSelection(Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank", 
					"0")));
			spinnerFirstSector.setSelection(Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseFirstSector", 
					"0")));
			spinnerLastSector.setSelection(Integer.parseInt(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLastSector", 
					"0")));
			txtStartAddress.setText(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseAddress", 
					"0x20000000"));
			txtLength.setText(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLength", 
					"0x10000"));

			chkPad.setSelection(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashErasePad", 
					false));
			chkUnlock.setSelection(configuration.getAttribute(
					"ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseUnlock", 
					false));

			// Update visibility of parameter groups to match the erase mode
			updateEraseParameterGroups();
		} catch (CoreException e) {
			// Unlike the block above, a failure here is rethrown as an unchecked exception instead
			// of being logged.
			throw new RuntimeException("Error initializing Flash Erase settings from configuration", e);
		}
		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.initializeFrom() completed " + configuration.getName() + ", dirty="
					+ isDirty());
		}

	}

	/**
	 * Resets the widgets to fixed values, not to the persistent preferences that setDefaults uses;
	 * nothing is written to the configuration until the dialog applies the tab.
	 */
	public void initializeFromDefaults() {

		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.initializeFromDefaults()");
		}

		fUseProjectBinaryForFlash.setSelection(true);
		fUseFileForFlash.setSelection(false);
		fFlashFileName.setText("");
		fProgramAddress.setText("");
		String programName = fSavedProgName;
		if (programName != null) {
			fProjBinaryLabel.setText(programName);
		}

		fDoVerifyImage.setSelection(true);
		fDoResetAndRun.setSelection(true);
		// The erase check box is left in whatever state it had.
		fDoLoadInRam.setSelection(false);

		fDoCustomizeCommand.setSelection(false);

		// Cleared first; the next call refills it because the customize box was just unticked.
		fCustomizeCommand.setText("");
		// Use the common method to set the command
		loadCustomizeCommand();

		// Handle controls enable
		doCustomizeCommandChanged();
		loadExecutableChanged();
		loadSymbolsChanged();
		// Runs last, so the command text generated above was built from the erase controls'
		// earlier state.
		initializeFlashEraseFromDefaults();

	}
	/**
	 * Uses the same literals that setDefaults writes, so restoring defaults and a new
	 * configuration agree on the erase settings.
	 */
	private void initializeFlashEraseFromDefaults() {
		// All radios are cleared before one is selected, because programmatic selection does not
		// deselect siblings.
		btnFullChipErase.setSelection(false);
		btnSectorErase.setSelection(false);
		btnAddressErase.setSelection(false);
		btnFullChipErase.setSelection(true);
		spinnerBankNum.setSelection(0);
		spinnerFirstSector.setSelection(0);
		spinnerLastSector.setSelection(0);
		txtStartAddress.setText("0x20000000");
		txtLength.setText("0x10000");
		chkPad.setSelection(false);
		chkUnlock.setSelection(false);

		// Make the parameter group visibility match the default selection (Full Chip Erase)
		updateEraseParameterGroups();

	}

	/**
	 * Activation and deactivation only trace; the widgets keep what initializeFrom loaded.
	 */
	@Override
	public void activated(ILaunchConfigurationWorkingCopy workingCopy) {
		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.activated() " + workingCopy.getName());
		}
	}

	@Override
	public void deactivated(ILaunchConfigurationWorkingCopy workingCopy) {
		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.deactivated() " + workingCopy.getName());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {

		// Debug trace of the target configuration and dirty state before values are written.
		if (Activator.getInstance().isDebugging()) {
			System.out.println(
					"openocd.TabStartup.performApply() " + configuration.getName() + ", dirty=" + isDirty());
		}

		boolean booleanValue;
		String stringValue;

		// Each value goes to the working copy and to the persistent preferences, so the last
		// applied settings become the defaults that setDefaults gives new configurations.
		booleanValue = fUseProjectBinaryForFlash.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseProjectBinaryForFlash", booleanValue);
		fPersistentPreferences.putUseProjectBinaryForFlash(booleanValue);

		booleanValue = fUseFileForFlash.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseFileForFlash", booleanValue);
		fPersistentPreferences.putDoUseFileForFlash(booleanValue);

		// Text values are stored trimmed, so validation and the static builders see what the
		// widgets show after trimming.
		stringValue = fFlashFileName.getText().trim();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashFileName", stringValue);
		fPersistentPreferences.putFlashFileName(stringValue);

		stringValue = fProgramAddress.getText().trim();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", stringValue);
		fPersistentPreferences.putProgramAddress(stringValue);

		booleanValue = fDoVerifyImage.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doVerifyImage", booleanValue);
		fPersistentPreferences.putDoVerifyImage(booleanValue);

		booleanValue = fDoResetAndRun.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doResetAndRun", booleanValue);
		fPersistentPreferences.putDoResetAndRun(booleanValue);

		booleanValue = fDoLoadInRam.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", booleanValue);
		fPersistentPreferences.putDoLoadInRam(booleanValue);

		booleanValue = fEraseBeforeProgramming.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doEraseBeforeProgramming",
				booleanValue);
		fPersistentPreferences.putDoEraseBeforeProgramming(booleanValue);

		booleanValue = fDoCustomizeCommand.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doCustomizeCommand", booleanValue);
		fPersistentPreferences.putDoCustomizeCommand(booleanValue);

		// The command text is stored whether it was generated or hand-written;
		// calculateCustomizeCommand returns it as is only when doCustomizeCommand is true.
		stringValue = fCustomizeCommand.getText().trim();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.CustomizeCommand", stringValue);
		fPersistentPreferences.putCustomizeCommand(stringValue);
		
		// Save Flash Erase Configuration settings
		String eraseMode;
		// Same radio-to-mode mapping as getEraseCommandLine; no radio selected maps to BY_ADDRESS.
		if (btnFullChipErase.getSelection()) {
			eraseMode = "FULL_CHIP";
		} else if (btnSectorErase.getSelection()) {
			eraseMode = "BY_SECTOR";
		} else {
			eraseMode = "BY_ADDRESS";
		}
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseMode", eraseMode);
		fPersistentPreferences.putFlashEraseMode(eraseMode);
		
		// Spinner values are stored as decimal strings, which calculateEraseCommandLine and
		// initializeFrom parse back with Integer.parseInt.
		int bankNum = spinnerBankNum.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank", String.valueOf(bankNum));
		fPersistentPreferences.putFlashEraseBank(String.valueOf(bankNum));
		
		int firstSector = spinnerFirstSector.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseFirstSector", String.valueOf(firstSector));
		fPersistentPreferences.putFlashEraseFirstSector(String.valueOf(firstSector));
		
		int lastSector = spinnerLastSector.getSelection();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLastSector", String.valueOf(lastSector));
		fPersistentPreferences.putFlashEraseLastSector(String.valueOf(lastSector));
		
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
		
		// The preferences are written once, after all puts.
		fPersistentPreferences.flush();
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Debug trace of the configuration receiving defaults.
		if (Activator.getInstance().isDebugging()) {
			System.out.println("openocd.TabStartup.setDefaults() " + configuration.getName());
		}

		boolean defaultBoolean;
		// Seeds a new configuration from the persistent preferences that performApply keeps
		// updating.
		defaultBoolean = fPersistentPreferences.getUseProjectBinaryForFlash();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseProjectBinaryForFlash", defaultBoolean);
		defaultBoolean = fPersistentPreferences.getDoUseFileForFlash();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doUseFileForFlash", defaultBoolean);

		String defaultString;
		defaultString = fPersistentPreferences.getFlashFileName();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashFileName", defaultString);
		defaultString = fPersistentPreferences.getProgramAddress();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.programAddress", defaultString);

		defaultBoolean = fPersistentPreferences.getDoVerifyImage();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doVerifyImage", defaultBoolean);
		defaultBoolean = fPersistentPreferences.getDoResetAndRun();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doResetAndRun", defaultBoolean);
		defaultBoolean = fPersistentPreferences.getDoLoadInRam();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doLoadInRam", defaultBoolean);
		defaultBoolean = fPersistentPreferences.getDoEraseBeforeProgramming();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doEraseBeforeProgramming",
				defaultBoolean);
		defaultBoolean = fPersistentPreferences.getDoCustomizeCommand();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.doCustomizeCommand", defaultBoolean);

		defaultString = fPersistentPreferences.getCustomizeCommand();
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.CustomizeCommand", defaultString);
		
		// Save Flash Erase Configuration default values
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseMode", "FULL_CHIP");
		// Erase settings get fixed literals instead of preference values, matching
		// initializeFlashEraseFromDefaults.
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseBank", "0");
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseFirstSector", "0");
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLastSector", "0");
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseAddress", "0x20000000");
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseLength", "0x10000");
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashErasePad", false);
		configuration.setAttribute("ilg.gnumcueclipse.debug.gdbjtag.openocd.flashEraseUnlock", false);
	}

	// ------------------------------------------------------------------------

	public static boolean isFileOfGivenExtensions(String filePath, String[] extensions) {
		// Null arguments or an empty list return false, and the path must name an existing regular
		// file.
		if (filePath == null || extensions == null || extensions.length == 0) {
			return false;
		}

		// Create File object
		File file = new File(filePath);

		// Unlike isFileOfBin, this test touches the disk, so a missing file fails even if its name
		// matches.
		if (!file.isFile()) {
			return false;
		}

		// Get file name
		String fileName = file.getName();

		// Get file extension
		int extensionStartIndex = fileName.lastIndexOf('.');

		// The extension is the text after the last dot of the file name; a name without a dot
		// never matches.
		if (extensionStartIndex == -1) {
			// Have no extension
			return false;
		} else {
			// Get file extension without the dot
			String extension = fileName.substring(extensionStartIndex + 1).toLowerCase();

			// Compare with given extensions array
			for (String ext : extensions) {
				// Each filter is compared without its "*." prefix and lower-cased, against the
				// lower-cased extension; app.HEX matches *.hex, app.tar.bin matches *.bin, and
				// entries without the prefix are ignored.
				String extStripped;
				// Filter values look like "*.bin"; strip the "*." prefix before comparing
				if (ext.startsWith("*.")) {
					extStripped = ext.substring(2);
					extStripped = extStripped.toLowerCase();
					if (extension.equals(extStripped)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * A pure name test with no disk access: firmware.BIN is true, while bin (no dot) and
	 * app.bin.hex are false. A null argument throws from the File constructor.
	 */
	public static boolean isFileOfBin(String filePath) {
		// Create File object
		File file = new File(filePath);

		// Get file name
		String fileName = file.getName();

		// Get file extension
		int extensionStartIndex = fileName.lastIndexOf('.');

		if (extensionStartIndex == -1) { // not find '.', It may be a folder or a file with no extension.
			return false;
		} else {
			// Lower-cased before comparing, so the test is case-insensitive, unlike the endsWith
			// checks in the static builders.
			String extension = fileName.substring(extensionStartIndex + 1).toLowerCase();
			if (extension.equals(extBin)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Builds the erase group with the three mode radios and the two parameter groups. The default
	 * texts are set before the shared modify listener is attached at the end.
	 */
	public void createFlashEraseGroup(Composite parent) {
		grpFlashErase = new Group(parent, SWT.NONE);
		grpFlashErase.setText("Flash Erase Configuration");
		GridLayout layout = new GridLayout();
		grpFlashErase.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		grpFlashErase.setLayoutData(gd);
		
		// Add a composite for padding
		Composite comp = new Composite(grpFlashErase, SWT.NONE);
		GridLayout compLayout = new GridLayout();
		// Two columns. The radios and both parameter groups span both columns, and the parameter
		// groups use rows of a label and a field.
		compLayout.numColumns = 2;
		compLayout.marginHeight = 0;
		comp.setLayout(compLayout);
		GridData compGd = new GridData(GridData.FILL_HORIZONTAL);
		comp.setLayoutData(compGd);
		
		// Create radio buttons for erase options
		btnFullChipErase = new Button(comp, SWT.RADIO);
		btnFullChipErase.setText("Full Chip Erase");
		GridData gdFull = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdFull.horizontalSpan = 2;
		btnFullChipErase.setLayoutData(gdFull);
		// Each radio gets two listeners: this one rebuilds the command, and the one added near the
		// end of the method updates the parameter groups.
		btnFullChipErase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		btnSectorErase = new Button(comp, SWT.RADIO);
		btnSectorErase.setText("Erase by Sectors");
		GridData gdSector = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdSector.horizontalSpan = 2;
		btnSectorErase.setLayoutData(gdSector);
		btnSectorErase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		btnAddressErase = new Button(comp, SWT.RADIO);
		btnAddressErase.setText("Erase by Address Range");
		GridData gdAddress = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdAddress.horizontalSpan = 2;
		btnAddressErase.setLayoutData(gdAddress);
		btnAddressErase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		// Set default selection
		btnFullChipErase.setSelection(true);
		
		// Create sector parameters group (hidden by default)
		grpSectorParams = new Group(comp, SWT.NONE);
		grpSectorParams.setText("Sector Parameters");
		GridLayout sectorLayout = new GridLayout(2, false);
		grpSectorParams.setLayout(sectorLayout);
		GridData sectorGd = new GridData(GridData.FILL_HORIZONTAL);
		sectorGd.horizontalSpan = 2;
		grpSectorParams.setLayoutData(sectorGd);
		// Hidden, but its GridData.exclude stays false until updateEraseParameterGroups runs, so
		// the first layout still reserves its space.
		grpSectorParams.setVisible(false);

		// Bank Number
		Label lblBankNum = new Label(grpSectorParams, SWT.NONE);
		lblBankNum.setText("Flash Bank Number:");
		spinnerBankNum = new Spinner(grpSectorParams, SWT.BORDER);
		spinnerBankNum.setMinimum(0);
		// Bank ranges from 0 to 10 and sectors from 0 to 255; the spinners cap any higher number
		// at these limits.
		spinnerBankNum.setMaximum(10);
		spinnerBankNum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both selection and modify listeners are attached to each spinner, so one step can
		// rebuild the command twice.
		spinnerBankNum.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		// First Sector
		Label lblFirstSector = new Label(grpSectorParams, SWT.NONE);
		lblFirstSector.setText("First Sector:");
		spinnerFirstSector = new Spinner(grpSectorParams, SWT.BORDER);
		spinnerFirstSector.setMinimum(0);
		spinnerFirstSector.setMaximum(255);
		spinnerFirstSector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		spinnerFirstSector.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		// Last Sector
		Label lblLastSector = new Label(grpSectorParams, SWT.NONE);
		lblLastSector.setText("Last Sector:");
		spinnerLastSector = new Spinner(grpSectorParams, SWT.BORDER);
		spinnerLastSector.setMinimum(0);
		spinnerLastSector.setMaximum(255);
		spinnerLastSector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		spinnerLastSector.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		// Create address parameters group (hidden by default)
		grpAddressParams = new Group(comp, SWT.NONE);
		grpAddressParams.setText("Address Range Parameters");
		GridLayout addrLayout = new GridLayout(2, false);
		grpAddressParams.setLayout(addrLayout);
		GridData addrGd = new GridData(GridData.FILL_HORIZONTAL);
		addrGd.horizontalSpan = 2;
		grpAddressParams.setLayoutData(addrGd);
		grpAddressParams.setVisible(false);

		// Start Address
		Label lblStartAddr = new Label(grpAddressParams, SWT.NONE);
		lblStartAddr.setText("Start Address (hex):");
		txtStartAddress = new Text(grpAddressParams, SWT.BORDER);
		// The default text is set before the modify listener is attached below. Otherwise the
		// rebuild would run during creation, before the run group's fDoCustomizeCommand exists.
		txtStartAddress.setText("0x20000000");
		txtStartAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// This listener will be added by the ModifyListener at the end of createFlashEraseGroup
		
		// Length
		Label lblLength = new Label(grpAddressParams, SWT.NONE);
		lblLength.setText("Length (bytes, hex):");
		txtLength = new Text(grpAddressParams, SWT.BORDER);
		txtLength.setText("0x10000");
		txtLength.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// This listener will be added by the ModifyListener at the end of createFlashEraseGroup
		
		// Pad option
		chkPad = new Button(grpAddressParams, SWT.CHECK);
		// Selecting pad inserts the pad word into flash erase_address; unlock inserts unlock after
		// it.
		chkPad.setText("Pad to full sectors");
		GridData gdChkPad = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdChkPad.horizontalSpan = 2;
		chkPad.setLayoutData(gdChkPad);
		chkPad.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
		
		// Unlock option
		chkUnlock = new Button(grpAddressParams, SWT.CHECK);
		chkUnlock.setText("Unlock before erase");
		GridData gdChkUnlock = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdChkUnlock.horizontalSpan = 2;
		chkUnlock.setLayoutData(gdChkUnlock);
		chkUnlock.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});

		// These mode listeners act only for the radio that became selected, since SWT also
		// notifies the radio being deselected; that avoids running the layout twice per click.
		btnFullChipErase.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
			if (Activator.getInstance().isDebugging()) {
			    System.out.println("DEBUG: btnFullChipErase selected");
			}
			if (btnFullChipErase.getSelection()) {
			    updateEraseParameterGroups();
			    scheduleUpdateJob();
			}
		    }
		});

		btnSectorErase.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
			if (Activator.getInstance().isDebugging()) {
			    System.out.println("DEBUG: btnSectorErase selected");
			}
			if (btnSectorErase.getSelection()) {
			    updateEraseParameterGroups();
			    scheduleUpdateJob();
			}
		    }
		});

		btnAddressErase.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
			if (Activator.getInstance().isDebugging()) {
			    System.out.println("DEBUG: btnAddressErase selected");
			}
			if (btnAddressErase.getSelection()) {
			    updateEraseParameterGroups();
			    scheduleUpdateJob();
			}
		    }
		});

		// Add listeners for the controls that should trigger command updates when changed
		ModifyListener eraseModifyListener = new ModifyListener() {
			// One modify listener for the spinners and address fields rebuilds the command on
			// every keystroke or step.
			public void modifyText(ModifyEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		};

		// Spinners also fire modify events when typed into, which the selection listeners above
		// may not report.
		spinnerBankNum.addModifyListener(eraseModifyListener);
		spinnerFirstSector.addModifyListener(eraseModifyListener);
		spinnerLastSector.addModifyListener(eraseModifyListener);
		txtStartAddress.addModifyListener(eraseModifyListener);
		txtLength.addModifyListener(eraseModifyListener);

		// For checkboxes, use selection listener instead of modify listener
		chkPad.addSelectionListener(new SelectionAdapter() {
			@Override
		    public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
		    }
		});

		chkUnlock.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadCustomizeCommand();
				scheduleUpdateJob();
			}
		});
	}

	/**
	 * Updates the visibility of sector and address parameter groups based on selected erase mode
	 */
	private void updateEraseParameterGroups() {
		// Update visibility of parameter groups based on selected erase mode
		boolean showSector = btnSectorErase.getSelection();
		// Full chip shows neither group, because both flags are false then.
		boolean showAddress = btnAddressErase.getSelection();
		
		if (Activator.getInstance().isDebugging()) {
			System.out.println("DEBUG: updateEraseParameterGroups()");
			System.out.println("  showSector=" + showSector);
			System.out.println("  showAddress=" + showAddress);
		}
		
		((GridData) grpSectorParams.getLayoutData()).exclude = !showSector;
		// Together with the exclude flag set just above, hiding removes the group from layout
		// calculation; setVisible alone would leave an empty gap.
		grpSectorParams.setVisible(showSector);
		
		((GridData) grpAddressParams.getLayoutData()).exclude = !showAddress;
		grpAddressParams.setVisible(showAddress);
		
		// Asynchronously update layout to ensure proper redraw
		grpFlashErase.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The queued runnable may run after the dialog has closed, so disposal is checked
				// before any widget is touched.
				if (grpFlashErase.isDisposed()) {
					return;
				}
				// Only update parent and the group itself, not the entire tab
				Composite comp = grpFlashErase.getParent();
				if (comp != null && !comp.isDisposed()) {
					// The arguments true, true flush cached sizes and lay out all descendants, so
					// the parent picks up the group's new height.
					comp.layout(true, true);
				}
				grpFlashErase.layout(true, true);
				grpFlashErase.redraw();
				grpFlashErase.update();
			}
		});
		
		// Visibility is already set synchronously, so these values are correct even though the
		// queued layout has not run yet.
		if (Activator.getInstance().isDebugging()) {
			System.out.println("  grpSectorParams.visible=" + grpSectorParams.isVisible());
			System.out.println("  grpAddressParams.visible=" + grpAddressParams.isVisible());
		}
	}
	
	
}

/*
 * Holds the translated user-interface texts of the debugger tab, the Flash Programming tab and the
 * startup file options as public static fields. NLS fills them from the messages properties file
 * in this package when the class first loads. Each field is matched to the property key of the
 * same name, and a key missing from the file gives the field a missing-message text instead of
 * failing.
 */
package org.eclipse.embedcdt.internal.debug.gdbjtag.openocd.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Bundle base name: the messages properties file in this package.
	 */
	private static final String MESSAGES = Messages.class.getPackageName() + ".messages";

	/**
	 * Field names are the property keys, so renaming a field needs the same rename in the
	 * properties file.
	 */
	public static String DebuggerTab_restoreDefaults_Link;
	public static String DebuggerTab_restoreDefaults_ToolTipText;

	public static String FlashProgrammingTab_loadProgramImage_Text;
	public static String FlashProgrammingTab_useProjectBinary_Label;
	public static String FlashProgrammingTab_useProjectBinary_ToolTipText;
	public static String FlashProgrammingTab_FileBrowseWs_Label;
	public static String FlashProgrammingTab_FileBrowse_Label;
	public static String FlashProgrammingTab_programAddress_Text;
	public static String FlashProgrammingTab_programAddress_ToolTipText;
	public static String FlashProgrammingTab_programAddress_Error;
	public static String FlashProgrammingTab_programAddress_Error1;
	public static String FlashProgrammingTab_programAddress_Error2;
	public static String FlashProgrammingTab_flashProgrammingOptions_Text;
	public static String FlashProgrammingTab_doVerifyImage_Text;
	public static String FlashProgrammingTab_doVerifyImage_ToolTipText;
	public static String FlashProgrammingTab_doResetAndRun_Text;
	public static String FlashProgrammingTab_doResetAndRun_ToolTipText;
	public static String FlashProgrammingTab_doLoadInRam_Text;
	public static String FlashProgrammingTab_doLoadInRam_ToolTipText;
	public static String FlashProgrammingTab_eraseBeforeProgramming_Text;
	public static String FlashProgrammingTab_eraseBeforeProgramming_ToolTipText;
	public static String FlashProgrammingTab_runGroup_Text;
	public static String FlashProgrammingTab_doCustomizeCommand_Text;
	public static String FlashProgrammingTab_doCustomizeCommand_ToolTipText;
	public static String FlashProgrammingTab_runCommands_ToolTipText;

	/**
	 * The startup texts label and check the image file: the browse dialogs' titles and message,
	 * and the errors for a name that is empty or names no existing file.
	 */
	public static String StartupTab_useFile_Label;
	public static String StartupTab_FileBrowseWs_Message;
	public static String StartupTab_imageFileBrowseWs_Title;
	public static String StartupTab_imageFileBrowse_Title;
	public static String StartupTab_imageFileName_not_specified;
	public static String StartupTab_imageFileName_does_not_exist;

	public static String GDBJtagDebuggerTab_imageFile_not_specified;

	static {
		// Loaded once, when the class initializes.
		NLS.initializeMessages(MESSAGES, Messages.class);
	}

	/**
	 * No instances: the class only carries the static fields.
	 */
	private Messages() {
	}

}

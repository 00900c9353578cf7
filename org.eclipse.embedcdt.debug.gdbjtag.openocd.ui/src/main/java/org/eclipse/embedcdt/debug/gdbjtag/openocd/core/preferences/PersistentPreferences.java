/*
 * Reads and writes the flash programming settings as typed values in one instance-scope preference
 * node per plug-in id, each under a key with the flashProgramming. prefix. Getters fall back to
 * fixed defaults when a key is unset. Put methods change only the node in memory until flush
 * writes it out. The erase settings have put methods only, and the GDB server options have a
 * getter only.
 */
package org.eclipse.embedcdt.debug.gdbjtag.openocd.core.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The flash programming settings last applied, kept in the workspace's instance preferences so
 * that new launch configurations start from them. With nothing stored, each getter gives the value
 * that the tab's Restore defaults sets.
 */
public class PersistentPreferences {

	/**
	 * Every key starts with this prefix; changing it leaves values already stored under the old
	 * keys unread.
	 */
	private static final String PREFIX = "flashProgramming.";

	private static final String USE_PROJECT_BINARY_FOR_FLASH = PREFIX + "doUseProjectBinaryForFlash";
	private static final String DO_USE_FILE_FOR_FLASH = PREFIX + "doUseFileForFlash";
	private static final String FLASH_FILE_NAME = PREFIX + "flashFileName";
	private static final String PROGRAM_ADDRESS = PREFIX + "programAddress";
	private static final String DO_VERIFY_IMAGE = PREFIX + "doVerifyImage";
	private static final String DO_RESET_AND_RUN = PREFIX + "doResetAndRun";
	private static final String DO_LOAD_IN_RAM = PREFIX + "doLoadInRam";
	private static final String DO_ERASE_BEFORE_PROGRAMMING = PREFIX + "doEraseBeforeProgramming";
	private static final String DO_CUSTOMIZE_COMMAND = PREFIX + "doCustomizeCommand";
	/**
	 * Keys are case-sensitive: this one is stored exactly as flashProgramming.CustomizeCommand, so
	 * renaming it loses saved values.
	 */
	private static final String CUSTOMIZE_COMMAND = PREFIX + "CustomizeCommand";
	private static final String GDB_SERVER_OTHER_OPTIONS = PREFIX + "gdbServerOther";
	/**
	 * The erase keys hold the erase dialog's last choices as strings, except pad and unlock, which
	 * are booleans.
	 */
	private static final String FLASH_ERASE_MODE = PREFIX + "flashEraseMode";
	private static final String FLASH_ERASE_BANK = PREFIX + "flashEraseBank";
	private static final String FLASH_ERASE_FIRST_SECTOR = PREFIX + "flashEraseFirstSector";
	private static final String FLASH_ERASE_LAST_SECTOR = PREFIX + "flashEraseLastSector";
	private static final String FLASH_ERASE_ADDRESS = PREFIX + "flashEraseAddress";
	private static final String FLASH_ERASE_LENGTH = PREFIX + "flashEraseLength";
	private static final String FLASH_ERASE_PAD = PREFIX + "flashErasePad";
	private static final String FLASH_ERASE_UNLOCK = PREFIX + "flashEraseUnlock";

	/**
	 * Looked up once in the constructor; instance scope belongs to the workspace, so the values
	 * follow the workspace rather than the installation.
	 */
	private final IEclipsePreferences fPreferences;

	public PersistentPreferences(String pluginId) {
		fPreferences = InstanceScope.INSTANCE.getNode(pluginId);
	}

	// ------------------------------------------------------------------------

	public boolean getUseProjectBinaryForFlash() {
		// True when unset, so with nothing stored the project's own binary is flashed.
		return fPreferences.getBoolean(USE_PROJECT_BINARY_FOR_FLASH, true);
	}

	public void putUseProjectBinaryForFlash(boolean value) {
		fPreferences.putBoolean(USE_PROJECT_BINARY_FOR_FLASH, value);
	}

	public boolean getDoUseFileForFlash() {
		// False when unset; together with the getter above, nothing stored means project binary on
		// and external file off.
		return fPreferences.getBoolean(DO_USE_FILE_FOR_FLASH, false);
	}

	public void putDoUseFileForFlash(boolean value) {
		fPreferences.putBoolean(DO_USE_FILE_FOR_FLASH, value);
	}

	public String getFlashFileName() {
		return fPreferences.get(FLASH_FILE_NAME, "");
	}

	public void putFlashFileName(String value) {
		fPreferences.put(FLASH_FILE_NAME, value);
	}

	public String getProgramAddress() {
		// Empty when unset; the address text is kept exactly as entered, with no parsing here.
		return fPreferences.get(PROGRAM_ADDRESS, "");
	}

	public void putProgramAddress(String value) {
		fPreferences.put(PROGRAM_ADDRESS, value);
	}

	public boolean getDoVerifyImage() {
		// Verify and reset-and-run default to true; load in RAM, erase before programming and
		// customize command default to false.
		return fPreferences.getBoolean(DO_VERIFY_IMAGE, true);
	}

	public void putDoVerifyImage(boolean value) {
		fPreferences.putBoolean(DO_VERIFY_IMAGE, value);
	}

	public boolean getDoResetAndRun() {
		return fPreferences.getBoolean(DO_RESET_AND_RUN, true);
	}

	public void putDoResetAndRun(boolean value) {
		fPreferences.putBoolean(DO_RESET_AND_RUN, value);
	}

	public boolean getDoLoadInRam() {
		return fPreferences.getBoolean(DO_LOAD_IN_RAM, false);
	}

	public void putDoLoadInRam(boolean value) {
		fPreferences.putBoolean(DO_LOAD_IN_RAM, value);
	}

	public boolean getDoEraseBeforeProgramming() {
		return fPreferences.getBoolean(DO_ERASE_BEFORE_PROGRAMMING, false);
	}

	public void putDoEraseBeforeProgramming(boolean value) {
		fPreferences.putBoolean(DO_ERASE_BEFORE_PROGRAMMING, value);
	}

	public boolean getDoCustomizeCommand() {
		return fPreferences.getBoolean(DO_CUSTOMIZE_COMMAND, false);
	}

	public void putDoCustomizeCommand(boolean value) {
		fPreferences.putBoolean(DO_CUSTOMIZE_COMMAND, value);
	}

	public String getCustomizeCommand() {
		// Empty when unset, as is the file name.
		return fPreferences.get(CUSTOMIZE_COMMAND, "");
	}

	public void putCustomizeCommand(String value) {
		fPreferences.put(CUSTOMIZE_COMMAND, value);
	}

	public String getGdbServerOtherOptions() {
		// No put method pairs with this getter, so this class never writes the key; unset, it is
		// empty.
		return fPreferences.get(GDB_SERVER_OTHER_OPTIONS, "");
	}

	// ------------------------------------------------------------------------

	public void putFlashEraseMode(String value) {
		// Stored as text as given; nothing here checks the value against the allowed modes.
		fPreferences.put(FLASH_ERASE_MODE, value);
	}

	public void putFlashEraseBank(String value) {
		fPreferences.put(FLASH_ERASE_BANK, value);
	}

	public void putFlashEraseFirstSector(String value) {
		fPreferences.put(FLASH_ERASE_FIRST_SECTOR, value);
	}

	public void putFlashEraseLastSector(String value) {
		fPreferences.put(FLASH_ERASE_LAST_SECTOR, value);
	}

	public void putFlashEraseAddress(String value) {
		fPreferences.put(FLASH_ERASE_ADDRESS, value);
	}

	public void putFlashEraseLength(String value) {
		fPreferences.put(FLASH_ERASE_LENGTH, value);
	}

	/**
	 * Pad and unlock are the only erase settings kept as booleans.
	 */
	public void putFlashErasePad(boolean value) {
		fPreferences.putBoolean(FLASH_ERASE_PAD, value);
	}

	public void putFlashEraseUnlock(boolean value) {
		fPreferences.putBoolean(FLASH_ERASE_UNLOCK, value);
	}

	// ------------------------------------------------------------------------

	/** Writes the stored values to disk; a failure is printed and the values stay in memory. */
	public void flush() {
		try {
			// Writes every pending put of the node at once, so callers can batch several puts and
			// flush once.
			fPreferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Binds this package's messages resource bundle to this class through Eclipse NLS.
 */
package org.eclipse.embedcdt.internal.codered.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

    private static final String MESSAGES = Messages.class.getPackageName() + ".messages";

    static {
        // Runs once at class load, filling same-named static String fields from the bundle.
        NLS.initializeMessages(MESSAGES, Messages.class);
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private Messages() {
    }

}

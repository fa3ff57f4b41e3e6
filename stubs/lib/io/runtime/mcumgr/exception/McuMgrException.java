// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.exception;

/**
 * Error of a request to the device or of a firmware upgrade.
 */
public class McuMgrException extends Exception {
    public McuMgrException() {
        super();
    }

    public McuMgrException(String message) {
        super(message);
    }

    public McuMgrException(Throwable cause) {
        super(cause);
    }

    public McuMgrException(String message, Throwable cause) {
        super(message, cause);
    }
}

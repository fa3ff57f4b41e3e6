// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.managers;

import io.runtime.mcumgr.McuManager;
import io.runtime.mcumgr.McuMgrTransport;

/**
 * Manager of the shell group (9): command 0 runs a shell command given as {"argv": String[]} and
 * answers {"o": output, "ret": value}.
 */
public class ShellManager extends McuManager {
    /**
     * The library's ShellManager has an exec call that sends this command. This stub has none.
     */
    public static final int ID_EXEC = 0;

    public ShellManager(McuMgrTransport transport) {
        super(GROUP_SHELL, transport);
    }
}

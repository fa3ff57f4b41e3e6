// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.response.shell;

import io.runtime.mcumgr.response.McuMgrResponse;

/**
 * Answer of a shell command: its output and its return value.
 */
public class McuMgrExecResponse extends McuMgrResponse {
    /** The command's output. */
    public String o;
    /** The command's return value. */
    public int ret;
}

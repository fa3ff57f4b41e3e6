// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr;

import java.util.Map;

import io.runtime.mcumgr.exception.McuMgrException;

/**
 * The link a manager talks to the device over. A request is one SMP message: operation, group,
 * command and a payload map; the answer is the device's payload map.
 */
public interface McuMgrTransport {
    /**
     * Sends one request and waits for the device's answer. Called on a background thread.
     */
    Map<String, Object> request(int op, int groupId, int commandId, Map<String, Object> payload)
            throws McuMgrException;
}

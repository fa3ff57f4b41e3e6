// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr;

import io.runtime.mcumgr.exception.McuMgrException;
import io.runtime.mcumgr.response.McuMgrResponse;

/**
 * Receives the answer of an asynchronous request, on the main thread.
 */
public interface McuMgrCallback<T extends McuMgrResponse> {
    void onResponse(T response);

    void onError(McuMgrException error);
}

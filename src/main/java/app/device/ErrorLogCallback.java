/*
 * McuMgr callback that logs each response at error level, first with its toString and then as a
 * "line:" entry built by new String from its o field. Failures are logged with their exception.
 */
package app.device;

import android.util.Log;

import io.runtime.mcumgr.McuMgrCallback;
import io.runtime.mcumgr.exception.McuMgrException;
import io.runtime.mcumgr.response.McuMgrResponse;
import io.runtime.mcumgr.response.shell.McuMgrExecResponse;

public class ErrorLogCallback implements McuMgrCallback {

    public ErrorLogCallback(EngineeringFragment fragment) {

    }

    @Override
    public void onResponse(McuMgrResponse message) {
        // Responses other than McuMgrExecResponse make this cast throw ClassCastException.
        McuMgrExecResponse logMsg = (McuMgrExecResponse) message;
        Log.e(EngineeringFragment.TAG, logMsg.toString());
        Log.e(EngineeringFragment.TAG, "line:" + new String(logMsg.o));
    }

    @Override
    public void onError(McuMgrException error) {
        Log.e(EngineeringFragment.TAG, "on error:" + error.getMessage(), error);
    }
}

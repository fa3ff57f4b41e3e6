// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.runtime.mcumgr.exception.McuMgrException;
import io.runtime.mcumgr.response.McuMgrResponse;

/**
 * Base of the managers of one command group: sends requests of that group over a transport.
 */
public abstract class McuManager {
    public static final int OP_READ = 0;
    public static final int OP_WRITE = 2;

    public static final int GROUP_DEFAULT = 0;
    public static final int GROUP_IMAGE = 1;
    public static final int GROUP_SHELL = 9;

    /** Runs the requests, so that no caller thread waits for the device. */
    static final ExecutorService WORKER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "mcumgr");
        thread.setDaemon(true);
        return thread;
    });

    private final int groupId;
    private final McuMgrTransport transport;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected McuManager(int groupId, McuMgrTransport transport) {
        this.groupId = groupId;
        this.transport = transport;
    }

    public int getGroupId() {
        return groupId;
    }

    public McuMgrTransport getTransporter() {
        return transport;
    }

    /**
     * Sends a request of this manager's group and waits at most timeout milliseconds for the answer.
     */
    public <T extends McuMgrResponse> T send(int op, int commandId, Map<String, Object> payloadMap, long timeout,
                                             Class<T> respType) throws McuMgrException {
        Future<Map<String, Object>> answer = WORKER.submit(() -> transport.request(op, groupId, commandId, payloadMap));
        Map<String, Object> map;
        try {
            map = answer.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            answer.cancel(true);
            throw new McuMgrException("Request timed out after " + timeout + " ms");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof McuMgrException) {
                throw (McuMgrException) cause;
            }
            throw new McuMgrException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new McuMgrException(e);
        }
        T response;
        try {
            response = respType.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new McuMgrException(e);
        }
        response.fill(map);
        return response;
    }

    /**
     * Sends a request in the background; the answer or the error goes to callback on the main thread.
     */
    public <T extends McuMgrResponse> void send(int op, int commandId, Map<String, Object> payloadMap, long timeout,
                                                Class<T> respType, McuMgrCallback<T> callback) {
        WORKER.execute(() -> {
            try {
                T response = send(op, commandId, payloadMap, timeout, respType);
                mainHandler.post(() -> callback.onResponse(response));
            } catch (McuMgrException e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }
}

// Stand-in for the mcumgr library (io.runtime.mcumgr), written from the app's calls; the real
// library is served by no registry here.
package io.runtime.mcumgr.dfu;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import io.runtime.mcumgr.McuManager;
import io.runtime.mcumgr.McuMgrTransport;
import io.runtime.mcumgr.exception.McuMgrException;

/**
 * Uploads firmware images to a device over a transport and drives the device through the
 * upgrade: VALIDATE, UPLOAD, then TEST and/or CONFIRM, RESET (waiting the estimated swap time) and
 * SUCCESS, as the mode says. The work runs on a background thread; every callback is posted to the
 * main looper.
 */
public class FirmwareUpgradeManager implements FirmwareUpgradeController {

    /** What is done with the uploaded images. */
    public enum Mode {
        /** Mark the images for test, reset, then confirm them once the device runs them. */
        TEST_AND_CONFIRM,
        /** Mark the images for test and reset; the device must confirm them itself. */
        TEST_ONLY,
        /** Confirm the images at once, then reset. */
        CONFIRM_ONLY
    }

    public enum State {
        NONE, VALIDATE, UPLOAD, TEST, RESET, CONFIRM, SUCCESS;

        public boolean isInProgress() {
            return this != NONE && this != SUCCESS;
        }
    }

    /** Image group commands. */
    private static final int ID_STATE = 0;
    private static final int ID_UPLOAD = 1;
    /** Default (OS) group commands. */
    private static final int ID_RESET = 5;
    private static final int ID_ERASE_STORAGE = 6;

    private static final int CHUNK_SIZE = 512;

    private final McuMgrTransport transport;
    private final FirmwareUpgradeCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageManager imageManager;
    private final DefaultManager defaultManager;

    private Mode mode = Mode.TEST_AND_CONFIRM;
    private int windowCapacity = 1;
    private int memoryAlignment = 1;
    private int estimatedSwapTime = 0;

    private volatile State state = State.NONE;
    private volatile boolean cancelled = false;
    private volatile CountDownLatch swapWait;

    public FirmwareUpgradeManager(McuMgrTransport transport, FirmwareUpgradeCallback callback) {
        this.transport = transport;
        this.callback = callback;
        this.imageManager = new ImageManager(transport);
        this.defaultManager = new DefaultManager(transport);
    }

    /** Number of upload requests that may be in flight; this stand-in sends them one by one. */
    public void setWindowUploadCapacity(int capacity) {
        this.windowCapacity = Math.max(1, capacity);
    }

    /** Every upload chunk but the last is a multiple of this many bytes. */
    public void setMemoryAlignment(int alignment) {
        this.memoryAlignment = Math.max(1, alignment);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Time the device needs after the reset to swap the images, in milliseconds. */
    public void setEstimatedSwapTime(int swapTime) {
        this.estimatedSwapTime = Math.max(0, swapTime);
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean isInProgress() {
        return state.isInProgress();
    }

    /** Uploads one image as image 0. */
    public void start(byte[] imageData) throws McuMgrException {
        start(Collections.singletonList(new Pair<>(0, imageData)), false);
    }

    /**
     * Uploads the images (image index, bytes) and upgrades the device with them.
     *
     * @throws McuMgrException when an image is missing or empty
     */
    public synchronized void start(List<Pair<Integer, byte[]>> images, boolean eraseSettings) throws McuMgrException {
        if (state.isInProgress()) {
            return;
        }
        if (images == null || images.isEmpty()) {
            throw new McuMgrException("No image to upload");
        }
        final List<Pair<Integer, byte[]>> list = new ArrayList<>(images);
        for (Pair<Integer, byte[]> image : list) {
            if (image == null || image.second == null || image.second.length == 0) {
                throw new McuMgrException("Invalid image");
            }
        }
        cancelled = false;
        state = State.VALIDATE;
        final State first = State.NONE;
        post(() -> callback.onUpgradeStarted(this));
        post(() -> callback.onStateChanged(first, State.VALIDATE));
        new Thread(() -> run(list, eraseSettings), "mcumgr-upgrade").start();
    }

    @Override
    public void cancel() {
        if (!state.isInProgress()) {
            return;
        }
        cancelled = true;
        CountDownLatch wait = swapWait;
        if (wait != null) {
            wait.countDown();
        }
    }

    private void run(List<Pair<Integer, byte[]>> images, boolean eraseSettings) {
        try {
            // VALIDATE: read the device's image state (the answer is not needed here)
            imageManager.request(McuManager.OP_READ, ID_STATE, new HashMap<>());
            checkCancelled();

            // The library compares the device's image state with the images and skips uploading
            // one the device already holds. This stub always uploads every image.
            setState(State.UPLOAD);
            List<byte[]> hashes = new ArrayList<>();
            for (Pair<Integer, byte[]> image : images) {
                int index = image.first == null ? 0 : image.first;
                hashes.add(upload(index, image.second));
            }
            if (eraseSettings) {
                defaultManager.request(McuManager.OP_WRITE, ID_ERASE_STORAGE, new HashMap<>());
            }

            switch (mode) {
                case CONFIRM_ONLY:
                    setState(State.CONFIRM);
                    markImages(hashes, true);
                    reset();
                    break;
                case TEST_ONLY:
                    setState(State.TEST);
                    markImages(hashes, false);
                    reset();
                    break;
                case TEST_AND_CONFIRM:
                default:
                    setState(State.TEST);
                    markImages(hashes, false);
                    reset();
                    setState(State.CONFIRM);
                    markImages(hashes, true);
                    break;
            }
            setState(State.SUCCESS);
            post(callback::onUpgradeCompleted);
        } catch (CancelledException e) {
            final State at = state;
            state = State.NONE;
            post(() -> callback.onUpgradeCanceled(at));
        } catch (McuMgrException e) {
            final State at = state;
            state = State.NONE;
            post(() -> callback.onUpgradeFailed(at, e));
        }
    }

    /** Sends one image in chunks and returns its hash. */
    private byte[] upload(int index, byte[] data) throws McuMgrException {
        byte[] hash = sha256(data);
        // Chunks are a fixed 512 bytes cut down to a multiple of the alignment (alignment 3 gives
        // 512 - 2 = 510; alignment 1024 gives 1024). The mcumgr library instead sizes each upload
        // request to fit the transport's MTU.
        int chunk = Math.max(memoryAlignment, CHUNK_SIZE - CHUNK_SIZE % memoryAlignment);
        int offset = 0;
        post(() -> callback.onUploadProgressChanged(0, data.length, System.currentTimeMillis()));
        while (offset < data.length) {
            checkCancelled();
            int size = Math.min(chunk, data.length - offset);
            byte[] part = new byte[size];
            System.arraycopy(data, offset, part, 0, size);
            Map<String, Object> payload = new HashMap<>();
            payload.put("image", index);
            payload.put("off", offset);
            payload.put("data", part);
            if (offset == 0) {
                payload.put("len", data.length);
                payload.put("sha", hash);
            }
            Map<String, Object> answer = imageManager.request(McuManager.OP_WRITE, ID_UPLOAD, payload);
            int next = offset + size;
            if (answer != null && answer.get("off") instanceof Number) {
                next = ((Number) answer.get("off")).intValue();
            }
            if (next <= offset) {
                throw new McuMgrException("Upload did not advance at offset " + offset);
            }
            offset = Math.min(next, data.length);
            final int sent = offset;
            post(() -> callback.onUploadProgressChanged(sent, data.length, System.currentTimeMillis()));
        }
        return hash;
    }

    private void markImages(List<byte[]> hashes, boolean confirm) throws McuMgrException {
        for (byte[] hash : hashes) {
            checkCancelled();
            Map<String, Object> payload = new HashMap<>();
            payload.put("hash", hash);
            payload.put("confirm", confirm);
            imageManager.request(McuManager.OP_WRITE, ID_STATE, payload);
        }
    }

    /** Resets the device and waits the estimated swap time, counted on the main looper's clock. */
    private void reset() throws McuMgrException {
        checkCancelled();
        setState(State.RESET);
        defaultManager.request(McuManager.OP_WRITE, ID_RESET, new HashMap<>());
        CountDownLatch wait = new CountDownLatch(1);
        swapWait = wait;
        // Only this timer, or cancel(), ends the wait here. The library's reset also waits for the
        // transport to disconnect and reconnect before it goes on.
        mainHandler.postAtTime(wait::countDown, wait, SystemClock.uptimeMillis() + estimatedSwapTime);
        try {
            wait.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new McuMgrException(e);
        } finally {
            swapWait = null;
            mainHandler.removeCallbacksAndMessages(wait);
        }
        checkCancelled();
    }

    private void setState(State newState) throws CancelledException {
        checkCancelled();
        final State prev = state;
        state = newState;
        post(() -> callback.onStateChanged(prev, newState));
    }

    private void checkCancelled() throws CancelledException {
        if (cancelled) {
            throw new CancelledException();
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static byte[] sha256(byte[] data) throws McuMgrException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new McuMgrException(e);
        }
    }

    /** Thrown inside the worker when cancel() was called. */
    private static class CancelledException extends McuMgrException {
    }

    /** Requests of the image group (1). */
    private static class ImageManager extends McuManager {
        ImageManager(McuMgrTransport transport) {
            super(GROUP_IMAGE, transport);
        }

        Map<String, Object> request(int op, int commandId, Map<String, Object> payload) throws McuMgrException {
            return checked(getTransporter().request(op, getGroupId(), commandId, payload));
        }
    }

    /** Requests of the default (OS) group (0). */
    private static class DefaultManager extends McuManager {
        DefaultManager(McuMgrTransport transport) {
            super(GROUP_DEFAULT, transport);
        }

        Map<String, Object> request(int op, int commandId, Map<String, Object> payload) throws McuMgrException {
            return checked(getTransporter().request(op, getGroupId(), commandId, payload));
        }
    }

    /** An answer with a non-zero "rc" is an error of the device. */
    private static Map<String, Object> checked(Map<String, Object> answer) throws McuMgrException {
        if (answer != null && answer.get("rc") instanceof Number && ((Number) answer.get("rc")).intValue() != 0) {
            throw new McuMgrException("Device returned rc=" + answer.get("rc"));
        }
        return answer;
    }
}

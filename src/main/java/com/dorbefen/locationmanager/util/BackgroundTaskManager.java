package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while a background task runs.
 */
public class BackgroundTaskManager {
    /**
     * Created lazily by getInstance and never replaced, so every caller shares the same task ids
     * and wake locks.
     */
    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private int lastTaskId = 0;

    /**
     * @return the single instance
     */
    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /**
     * Acquires a partial wake lock for a new task.
     * @param context Application context
     * @return the task's id
     */
    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Each task gets its own lock object under the shared tag, so stopping one task leaves the
        // other tasks' locks held.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task");
        // No timeout is given: the lock stays held until stopBackgroundTask is called with this
        // task's id.
        wakeLock.acquire();
        // Pre-increment makes the first id 1, so 0 is never a task id.
        wakeLocks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    /**
     * Releases a task's wake lock; an id that is unknown or already stopped does nothing.
     * @param context Application context
     * @param taskId the task's id
     */
    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // Removing the lock before releasing it makes a second stop with the same id find nothing
        // and do nothing.
        PowerManager.WakeLock wakeLock = wakeLocks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}

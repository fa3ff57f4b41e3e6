// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.utils;

import java.util.ArrayList;

/**
 * A small pool of reusable objects: get() hands out a pooled object (or a fresh one made by the
 * model's instantiate()), recycle() takes it back.
 */
public class ObjectPool<T extends ObjectPool.Poolable> {

    public static abstract class Poolable {
        public static int NO_OWNER = -1;
        int currentOwnerId = NO_OWNER;

        protected abstract Poolable instantiate();
    }

    private final ArrayList<T> objects = new ArrayList<>();
    private final T modelObject;
    private final int capacity;

    private ObjectPool(int capacity, T object) {
        this.capacity = capacity;
        this.modelObject = object;
    }

    public static synchronized <T extends Poolable> ObjectPool<T> create(int capacity, T object) {
        return new ObjectPool<>(capacity, object);
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        if (objects.isEmpty()) {
            return (T) modelObject.instantiate();
        }
        T result = objects.remove(objects.size() - 1);
        result.currentOwnerId = Poolable.NO_OWNER;
        return result;
    }

    public synchronized void recycle(T object) {
        // MPAndroidChart throws IllegalArgumentException for an object that is already pooled and
        // grows a full pool; this stub ignores the first and drops any object beyond capacity.
        if (object == null || object.currentOwnerId != Poolable.NO_OWNER) {
            // null, or already in the pool
            return;
        }
        if (objects.size() < capacity) {
            object.currentOwnerId = 1;
            objects.add(object);
        }
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.utils;

/**
 * A pooled width and height.
 */
public final class FSize extends ObjectPool.Poolable {

    private static final ObjectPool<FSize> pool = ObjectPool.create(256, new FSize(0, 0));

    public float width;
    public float height;

    public static FSize getInstance(float width, float height) {
        FSize result = pool.get();
        result.width = width;
        result.height = height;
        return result;
    }

    public static void recycleInstance(FSize instance) {
        pool.recycle(instance);
    }

    public FSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new FSize(0, 0);
    }
}

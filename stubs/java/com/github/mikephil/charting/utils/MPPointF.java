package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's MPPointF: a point with a small pool, so callers hand points back
 * with recycleInstance.
 */
public class MPPointF {

    private static final List<MPPointF> POOL = new ArrayList<>();

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointF getInstance(float x, float y) {
        synchronized (POOL) {
            if (!POOL.isEmpty()) {
                MPPointF point = POOL.remove(POOL.size() - 1);
                point.x = x;
                point.y = y;
                return point;
            }
        }
        return new MPPointF(x, y);
    }

    public static void recycleInstance(MPPointF instance) {
        synchronized (POOL) {
            // Beyond 64 points, recycled points are dropped here, where the library's ObjectPool
            // grows.
            if (instance != null && POOL.size() < 64) {
                POOL.add(instance);
            }
        }
    }
}

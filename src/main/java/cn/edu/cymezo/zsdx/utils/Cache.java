/*
 * Holds one object for the whole process in a static field; each write replaces the last, and
 * readers must cast it.
 */
package cn.edu.cymezo.zsdx.utils;

public class Cache {
    public static Object cachedObject;
}

/*
 * Holds one permission name as a compile-time string constant.
 */
package cn.edu.cymezo.zsdx;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="cn.edu.cymezo.zsdx.permission.JPUSH_MESSAGE";
  }
}

/*
 * Shared constants: the API base address, the base address for avatar files, and a timeout value.
 */
package cn.edu.cymezo.zsdx.utils;

public class URLs {
    public static final String URL_PREFIX = "http://api.campus-backend.example:8080/njust/";
    public static final String URL_POSTFIX = "";
    public static final int TIME_OUT = 13000;
    public static final String AVATAR_PREFIX = "http://api.campus-backend.example:8080/njustfile/";

}

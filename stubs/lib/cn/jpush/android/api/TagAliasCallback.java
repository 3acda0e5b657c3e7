/*
 * Stand-in for the JPush client library's tag/alias callback: the optional callback that
 * JPushInterface.setAlias reports its result to. The stand-in calls it at once with 0 (success).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    /**
     * @param responseCode 0 on success
     * @param alias        the alias that was bound ("" when the alias was cleared)
     * @param tags         the tags bound; the stand-in keeps no tags and passes null
     */
    void gotResult(int responseCode, String alias, Set<String> tags);
}

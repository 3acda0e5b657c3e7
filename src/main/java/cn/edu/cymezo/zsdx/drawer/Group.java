/*
 * Holds one drawer entry: a name plus either a single fragment of its own (with empty child lists)
 * or child names paired by index with child fragments (with no group fragment).
 */
package cn.edu.cymezo.zsdx.drawer;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Group {
    private String groupName;
    private List<String> children;
    private Fragment groupFragment;
    /**
     * Entry j is the fragment for the child name at index j.
     */
    private List<Fragment> childrenFragments;

    public Group(String groupName, List<String> children, List<Fragment> fragments) {
        this.groupName = groupName;
        this.children = children;
        // The lists are stored as passed, so changes the caller makes to them later show up here.
        childrenFragments = fragments;
    }

    public Group(String groupName, Fragment groupFragment) {
        this.groupName = groupName;
        this.groupFragment = groupFragment;
        // Empty lists rather than null, so callers can test isEmpty without a null check.
        children = new ArrayList<>();
        childrenFragments = new ArrayList<>();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }

    public Fragment getGroupFragment() {
        return groupFragment;
    }

    public void setGroupFragment(Fragment groupFragment) {
        this.groupFragment = groupFragment;
    }

    public List<Fragment> getChildrenFragments() {
        return childrenFragments;
    }

    public void setChildrenFragments(List<Fragment> childrenFragments) {
        this.childrenFragments = childrenFragments;
    }
}

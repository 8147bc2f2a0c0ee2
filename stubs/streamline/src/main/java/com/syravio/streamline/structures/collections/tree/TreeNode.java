/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.structures.collections.tree;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A node of a tree: a value and its child nodes.
 */
public class TreeNode<T> {

    private final T value;
    private final List<TreeNode<T>> children;

    @SafeVarargs
    public TreeNode(T value, TreeNode<T>... children) {
        this.value = value;
        this.children = Arrays.asList(children);
    }

    /**
     * True when some node of this subtree holds parent and has a direct child holding child.
     */
    public boolean isDirectChild(T parent, T child) {
        if (Objects.equals(value, parent)) {
            for (TreeNode<T> c : children) {
                if (Objects.equals(c.value, child)) {
                    return true;
                }
            }
        }
        for (TreeNode<T> c : children) {
            if (c.isDirectChild(parent, child)) {
                return true;
            }
        }
        return false;
    }
}

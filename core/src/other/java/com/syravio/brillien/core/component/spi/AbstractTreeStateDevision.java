/*
 * Decides whether a move between two states is allowed by asking a tree of states, which is given
 * once at construction and can be read back.
 */
package com.syravio.brillien.core.component.spi;

import com.syravio.brillien.kernel.axiom.component.State;
import com.syravio.brillien.kernel.axiom.component.StateDivision;
import com.syravio.streamline.structures.collections.tree.TreeNode;

public class AbstractTreeStateDevision implements StateDivision{
    
    private TreeNode<State> root;
    
    public AbstractTreeStateDevision(TreeNode<State> root) {
        this.root = root;
    }
    
    public TreeNode<State> getRoot() {
        return root;
    }

    @Override
    public boolean isValidTransition(State from, State to) {
        // The answer comes only from the root's isDirectChild check on the pair, in from-then-to
        // order.
        return root.isDirectChild(from,to);
    }
    
}

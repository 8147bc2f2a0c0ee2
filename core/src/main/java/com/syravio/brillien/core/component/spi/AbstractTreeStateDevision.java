package com.syravio.brillien.core.component.spi;

import com.syravio.brillien.kernel.axiom.component.State;
import com.syravio.brillien.kernel.axiom.component.StateDivision;
import com.syravio.streamline.structures.collections.tree.TreeNode;

/**
 * This is an abstract implementation , for a State Divison which is truly a
 * representation of the tree infra structure
 */
public class AbstractTreeStateDevision implements StateDivision {
	
	/**
	 * The Root of the division 
	 */
	protected TreeNode<State> root;

	/**
	 * @param root
	 */
	public AbstractTreeStateDevision(TreeNode<State> root) {
		super();
		this.root = root;
	}

	/**
	 * Get the Top-most node in the tree
	 *
	 * @return the root of this tree
	 */
	public TreeNode<State> getRoot() {
		return root;
	}


    @Override
    public boolean isValidTransition(State from, State to) {
        // Validity is decided entirely by the tree's direct-child check on the pair. The states'
        // own flags play no part.
        return root.isDirectChild(from, to);
    }

    
}

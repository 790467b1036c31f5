/*
 * Holds a labelled node with a numeric code, a link to its parent and a growable list of children
 * added through addChild.
 */
import java.util.Vector;

public final class TreeNode {

	int code;
	String label;
	TreeNode parent;
	Vector children;


	public TreeNode() {
		children = new Vector(1, 1);
		parent = null;
	}

	public final void addChild(int code, String label) {
		TreeNode child = new TreeNode();
		child.code = code;
		child.label = label;
		child.parent = this;
		children.addElement(child);
	}

}

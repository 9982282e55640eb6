import java.util.Vector;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Scene node holding child nodes, drawn in order.
 */
public final class NodeGroup extends RenderNode {
    private Vector children = new Vector();

    public final void addChild(RenderNode node) {
        this.children.addElement(node);
        node.parent = this;
    }

    /**
     * Inserts at index, so a node put at 0 is drawn before the others.
     */
    public final void attachChild(RenderNode node, int index) {
        this.children.insertElementAt(node, index);
        node.parent = this;
    }

    /**
     * Removes node from the group it really sits in, which may lie below this one.
     */
    public final void removeChild(RenderNode node) {
        if (node != null && node.parent != null) {
            node.parent.children.removeElement(node);
            node.parent = null;
        }
    }

    /**
     * Removes every direct child with that id.
     */
    public final void removeChildById(int id) {
        for (int i = this.children.size() - 1; i >= 0; i--) {
            RenderNode node = (RenderNode) this.children.elementAt(i);
            if (node.id == id) {
                this.children.removeElementAt(i);
                node.parent = null;
            }
        }
    }

    public final RenderNode child(int i) {
        return (RenderNode) this.children.elementAt(i);
    }

    /**
     * Depth-first search of all descendants; null if none has that id.
     */
    public final RenderNode findChild(int id) {
        for (int i = 0; i < this.children.size(); i++) {
            RenderNode node = (RenderNode) this.children.elementAt(i);
            if (node.id == id) {
                return node;
            }
            if (node instanceof NodeGroup) {
                node = ((NodeGroup) node).findChild(id);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * The first texture found depth-first, or null.
     */
    public final Texture getTexture() {
        for (int i = 0; i < this.children.size(); i++) {
            Texture texture = ((RenderNode) this.children.elementAt(i)).getTexture();
            if (texture != null) {
                return texture;
            }
        }
        return null;
    }

    /**
     * Gives every descendant the texture (nodes that take none refuse it).
     */
    public final void setAllTextures(Texture texture) {
        for (int i = 0; i < this.children.size(); i++) {
            RenderNode node = (RenderNode) this.children.elementAt(i);
            if (node instanceof NodeGroup) {
                ((NodeGroup) node).setAllTextures(texture);
            } else {
                node.setTexture(texture);
            }
        }
    }

    /**
     * Deep copy: the group's state and a copy of every child.
     */
    public final RenderNode copy() {
        NodeGroup group = new NodeGroup();
        this.copyStateTo(group);
        for (int i = 0; i < this.children.size(); i++) {
            group.addChild(((RenderNode) this.children.elementAt(i)).copy());
        }
        return group;
    }

    public final void render(Graphics3D g3d, RenderNode camera, Effect3D effect, int x, int y) {
        if (!this.visible) {
            return;
        }
        this.updateMatrices(this.transformData);
        for (int i = 0; i < this.children.size(); i++) {
            ((RenderNode) this.children.elementAt(i)).render(g3d, camera, effect, x, y);
        }
    }
}

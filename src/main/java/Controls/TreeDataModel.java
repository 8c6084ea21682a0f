package Controls;

import javafx.collections.ObservableList;

/**
 * A model object shown as a node of a tree view: it lists the objects shown beneath it.
 *
 * @param <T> Type of the model object.
 */
public interface TreeDataModel<T> {

    /**
     * @return The child objects of this node.
     */
    public ObservableList getChildren();
}

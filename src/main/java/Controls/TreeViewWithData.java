package Controls;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * A tree view that shows a list of model objects beneath its root and follows the list's changes: each object
 * becomes a tree item (the object itself is the item's value) with its own children beneath it.
 *
 * @param <T> Type of the tree item values.
 */
public class TreeViewWithData<T> extends TreeView<T> {

    private ObservableList<? extends TreeDataModel> data;

    private final ListChangeListener<TreeDataModel> dataListener = new ListChangeListener<TreeDataModel>() {
        @Override
        public void onChanged(Change<? extends TreeDataModel> c) {
            // Adds, removes, reorders and updates all rebuild the items of the changed list
            if (getRoot() != null)
                buildItems(getRoot(), data);
        }
    };

    /**
     * Show the objects beneath the current root.
     *
     * @param list The objects, each a node whose children are shown beneath it (null children for a leaf)
     */
    public void setData(ObservableList<? extends TreeDataModel> list) {
        if (data != null)
            data.removeListener(dataListener);
        data = list;
        if (data != null)
            data.addListener(dataListener);
        if (getRoot() != null)
            buildItems(getRoot(), data);
    }

    private void buildItems(TreeItem parent, List<? extends TreeDataModel> list) {
        Object selected = getSelectionModel().getSelectedItem() == null ? null : ((TreeItem) getSelectionModel().getSelectedItem()).getValue();
        parent.getChildren().clear();
        if (list == null)
            return;
        for (TreeDataModel item : list) {
            TreeItem node = new TreeItem(item);
            node.setExpanded(true);
            buildItems(node, item.getChildren());
            parent.getChildren().add(node);
            if (item == selected)
                getSelectionModel().select(node);
        }
    }
}

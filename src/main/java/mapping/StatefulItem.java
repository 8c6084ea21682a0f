/*
 * Abstract observable ConnectionConfig base that exposes its state as a JavaFX property. The state
 * starts at VALID, and bound views can follow changes to DELETED or INVALID.
 */
package mapping;

import java.util.Observable;

import javafx.beans.property.SimpleObjectProperty;

public abstract class StatefulItem extends Observable implements ConnectionConfig
{
    public enum ItemState{VALID, DELETED, INVALID};

    private final SimpleObjectProperty<ItemState> state = new SimpleObjectProperty();

    StatefulItem()
    {
        this.state.set(ItemState.VALID);
    }

    public SimpleObjectProperty<ItemState> stateProperty()
    {
        return state;
    }
}

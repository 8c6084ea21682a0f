/*
 * Table row for Execution items that sets the controller's context menu and keeps a status-bound
 * property tied to the item it currently shows.
 */
package UI.execution;

import app.execution.Execution;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TableRow;

class ExecutionRow extends TableRow<Execution>
{
  final RowFactory factory;
  StringProperty statusClass = null;

  ExecutionRow(RowFactory factory) 
  { 
    super(); 
    this.factory = factory; 
  } 

  @Override
  protected void updateItem(Execution item, boolean empty)
  { 
    super.updateItem(item, empty);

    setContextMenu(factory.controller.getContextMenu()); 

    if (!empty)
    {
      // Rows are reused across items, so the old binding is released before binding the new item's
      // status.
      if (statusClass != null)
        statusClass.unbind();
      statusClass = new StatusClassProperty(this, "");
      statusClass.bind(item.statusProperty());
    }
    else
    {
      // Empty rows drop their binding so they stop following an earlier item.
      if (statusClass != null)
      {
        statusClass.unbind();
        statusClass = null;
      }
    }
  }
}

/*
 * Row factory for the execution table: for each row the table requests, it creates an ExecutionRow
 * tied to this factory and adds a RowClickHandler as a mouse-click event filter.
 */
package UI.execution;

import app.execution.Execution;

import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

class RowFactory implements Callback<TableView<Execution>,TableRow<Execution>>
{
  final ExecutionListController controller;

  RowFactory(ExecutionListController controller)
  {
    this.controller = controller;
  }

  @Override
  public TableRow<Execution> call(TableView<Execution> table)
  {
    TableRow row = new ExecutionRow(this);

    // Added as an event filter, so it receives clicks during the capturing phase, before handlers
    // on the row's children.
    row.addEventFilter(MouseEvent.MOUSE_CLICKED, new RowClickHandler(this));

        return row;
  }
}

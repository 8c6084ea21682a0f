/*
 * Mouse-click filter the row factory adds to each execution table row; it acts only when the click
 * count is above one, taking the clicked row from the event source.
 */
package UI.execution;

import app.execution.Execution;

import javafx.event.EventHandler;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;

class RowClickHandler implements EventHandler<MouseEvent>
{
  final RowFactory factory;

  RowClickHandler(RowFactory factory)
  {
    this.factory = factory;
  }

  @Override public void handle(MouseEvent event)
  {
    if (event.getClickCount() > 1)
    {
      @SuppressWarnings("unchecked")
      TableRow<Execution> source = (TableRow)event.getSource();
    }
  }
}

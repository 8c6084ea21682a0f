/*
 * String property that holds a row's status text. Whenever it is invalidated, it switches the
 * controller's status pseudo-classes on that row, so stylesheets can colour the row by status.
 */
package UI.execution;

import javafx.beans.property.StringPropertyBase;

class StatusClassProperty extends StringPropertyBase
{
  final ExecutionRow row;

  StatusClassProperty(ExecutionRow row, String initialValue)
  {
    super(initialValue);
    this.row = row;
  }

  @Override public void invalidated()
  {
    // Failed, Skipped and Cancelled share the fail style; e.g. "Skipped" turns the fail class on
    // and the complete, scheduled and running classes off.
    row.pseudoClassStateChanged(ExecutionListController.failPseudoClass, (get().equals("Failed") || get().equals("Skipped") || get().equals("Cancelled")) );
    row.pseudoClassStateChanged(ExecutionListController.completePseudoClass, get().equals("Complete") );
    row.pseudoClassStateChanged(ExecutionListController.scheduledPseudoClass, get().equals("Scheduled") );
    row.pseudoClassStateChanged(ExecutionListController.stagedPseudoClass, get().equals("Loaded") );
    row.pseudoClassStateChanged(ExecutionListController.unloadedPseudoClass, get().equals("Unloaded") );
    // Executing and Initialising share the running style.
    row.pseudoClassStateChanged(ExecutionListController.runningPseudoClass, (get().equals("Executing") || get().equals("Initialising") ));
  }

  /**
   * The property has no owning bean; getName() only supplies an identifying name.
   */
  @Override public Object getBean(){ return null; }

  @Override public String getName(){ return "statusClassValue"; }
}

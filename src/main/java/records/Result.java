package records;

public class Result {
  public enum Status { VALID, WARNING, ERROR, SKIP, DUPLICATE }
  public enum Action { INCOMPLETE, CREATED, UPDATED, DELETED, FAIL_RETRY }
  // VALID means the record has not been rejected.
  //
  // WARNING means the record is still valid and carries a message.
  //
  // ERROR means the record failed and is not processed further.
  // A message is set.
  //
  // SKIP means the record is ignored. A message is set.
  //
  // DUPLICATE means another source record has the same key.
  // A message is set.

  protected Status status = Status.VALID;
  protected Action action = Action.INCOMPLETE;
  protected String timestamp = null;
  protected String message = "";

  public Action getAction() {
    return action;
  }
  public Status getStatus() { return status; }
  public String getMessage() { return message; }
  public boolean isValid() {
    return status == Status.VALID || status == Status.WARNING;
  }
}

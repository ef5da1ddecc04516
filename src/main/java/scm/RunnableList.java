package scm;

/*
 * List tailored towards the functionality required of
 * elements in a queue of Runnables
 */
public class RunnableList {

  private static class Elem {
    Runnable job;
    Elem next;
  }

  /**
   * first starts as an empty sentinel; put fills last and appends a new empty tail, so first ==
   * last means empty.
   */
  private Elem first = new Elem();
  private Elem last = first;

  public boolean empty() {
    return first == last;
  }

  /**
   * The caller must check empty first and do its own locking.
   */
  public Runnable get() {
    Runnable ret = first.job;
    first = first.next;
    return ret;
  }

  public void put(Runnable r) {
    last.job = r;
    last.next = new Elem();
    last = last.next;
  }
}

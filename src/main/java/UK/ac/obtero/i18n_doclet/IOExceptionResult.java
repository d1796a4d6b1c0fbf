package UK.ac.obtero.i18n_doclet;

import java.io.IOException;

/**
 * Lets one thread report either completion or an {@link IOException} to
 * another thread waiting in {@link #test()}.
 */
public class IOExceptionResult {
  /**
   * Reports a failure and wakes up waiting threads.
   * 
   * @param exception
   *          the exception describing what went wrong
   */
  public synchronized void abort(IOException exception) {
    this.exception = exception;
    // Nothing sets waiting back to true, so each instance reports only one outcome.
    this.waiting = false;
    notifyAll();
  }

  /**
   * Reports completion without a failure and wakes up waiting threads.
   * 
   * @see #test()
   */
  public synchronized void clear() {
    this.waiting = false;
    notifyAll();
  }

  /**
   * Wait until the result has been {@linkplain #clear() cleared} or
   * {@linkplain #abort(IOException) aborted}.
   * 
   * @throws IOException
   *           if an exception was reported
   * 
   * @throws InterruptedException
   *           if the caller was interrupted
   * @see #abort(IOException)
   * @see #clear()
   */
  public synchronized void test() throws IOException, InterruptedException {
    // The loop guards against spurious wakeups. It exits only after abort or clear.
    while (waiting)
      wait();
    // Calling clear after abort leaves the exception set, so every later test() still throws.
    if (exception != null)
      throw new IOException(exception.getMessage(), exception);
  }

  /** The exception reported, or null if none. */
  private IOException exception = null;

  /** Whether neither an abort nor a clear has happened yet. */
  private boolean waiting = true;
}

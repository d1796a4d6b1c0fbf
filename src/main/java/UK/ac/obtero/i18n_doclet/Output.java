package UK.ac.obtero.i18n_doclet;

import java.io.PrintWriter;

/**
 * A page's writer, with the threads that copy a filter's output into the
 * page file.
 */
public class Output {
  public final PrintWriter writer;

  private final StreamShifter[] shifters;

  public Output(PrintWriter writer, StreamShifter[] shifters) {
    this.writer = writer;
    this.shifters = shifters;
  }

  /** Return once every shifter has finished, so that the page is whole in its file. */
  public void await() throws InterruptedException {
    for (StreamShifter shifter : shifters)
      shifter.join();
  }
}

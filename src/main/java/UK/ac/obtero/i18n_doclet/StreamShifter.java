package UK.ac.obtero.i18n_doclet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies its input to its output until the end of the stream.
 */
public class StreamShifter extends Thread {
  private final InputStream in;

  private final OutputStream out;

  private final boolean closeWhenDone;

  public StreamShifter(InputStream in, OutputStream out) {
    this(in, out, false);
  }

  /**
   * @param closeWhenDone whether to close the output at the end of the input
   */
  public StreamShifter(InputStream in, OutputStream out,
      boolean closeWhenDone) {
    this.in = in;
    this.out = out;
    this.closeWhenDone = closeWhenDone;
  }

  @Override
  public void run() {
    byte[] buffer = new byte[4096];
    try {
      for (int n; (n = in.read(buffer)) >= 0;)
        out.write(buffer, 0, n);
      if (closeWhenDone)
        out.close();
      else
        out.flush();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}

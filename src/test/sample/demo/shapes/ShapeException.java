package demo.shapes;

/** Thrown when a shape goes wrong. */
public class ShapeException extends Exception {
  /** Make one. */
  public ShapeException() {
  }
}

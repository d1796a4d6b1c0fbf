package demo.shapes;

/** Colours to fill with, see {@link Nowhere}. */
public enum Color {
  /** Red. */
  RED,
  /** Green. */
  GREEN
}

package demo.shapes;

/** Colours to fill with. */
public enum Color {
  /** Red. */
  RED,
  /** Green. */
  GREEN
}

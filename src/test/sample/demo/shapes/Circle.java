package demo.shapes;

import demo.util.Box;

/**
 * A round shape with a radius. The rest of the body.
 *
 * @summary A circle.
 * @pause (pause text)
 * @lastedit yesterday
 * @author ann@example.org
 * @author bob@example.org
 * @since 1.1
 * @see Shape#area() the area
 * @see demo.util.Box
 * @see "The Circle Book"
 * @see demo.util.Box#entry(Comparable[][], Box.Entry) the entry
 * @see demo.util.Box#entry(Comparable[][], Box.Entry)
 * @see demo.util
 */
@Marker(name = "c", tags = { "a", "b" }, color = Color.RED)
public class Circle implements Shape<String> {
  /** The largest radius: {@value #MAX}. */
  public static final int MAX = 100;

  /** The radius, see {@link #MAX the maximum}. */
  protected double radius;

  /**
   * Make a circle.
   *
   * @param radius the radius
   */
  public Circle(double radius) {
    this.radius = radius;
  }

  /** Computed from {@code radius}, at {@docRoot}. */
  @Override
  public double area() {
    return Math.PI * radius * radius;
  }

  /**
   * Scale by factors.
   *
   * @param factors the factors
   * @throws ShapeException if a factor is negative
   */
  public void scale(double... factors) throws ShapeException {
  }

  public java.util.List<? extends String> units(java.util.List<? super String> given) {
    return null;
  }

  /**
   * Wrap this in a box.
   *
   * @deprecated use {@link Box#of(Comparable[])} instead
   * @return a box
   */
  @Deprecated
  public Box<Integer> box() {
    return null;
  }

  /** A circle's centre, version {@keyword $Name: x-1 $}. */
  public static class Centre {
    /** The x coordinate. */
    public int x;
  }
}

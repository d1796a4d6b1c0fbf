package demo.shapes;

import java.util.List;

/**
 * A shape that has an area of at most {@value Circle#MAX}. See {@link Circle#area()}.
 *
 * @param <U> the unit of {@code measure}
 * @see Circle
 */
public interface Shape<U> {
  /**
   * The area of the shape.
   *
   * @return the area
   */
  double area();

  /**
   * Scale the shape by each of the factors.
   *
   * @param factors the factors
   * @throws ShapeException if a factor is negative
   */
  void scale(double... factors) throws ShapeException;

  /** All the units, in {@literal <order>}. */
  List<? extends U> units(List<? super U> given);

  /** The largest of the values. */
  default <V extends Comparable<? super V>> V largest(List<V> values) {
    return null;
  }
}

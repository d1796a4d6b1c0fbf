package demo.util;

import java.util.Map;

/**
 * A box holding a value. {@lang en-GB A British box.}{@lang fr Une bo&icirc;te.}
 *
 * @param <T> the type of the value
 */
public class Box<T extends Comparable<T>> {
  /**
   * Box the values.
   *
   * @param <V> the value type
   * @param values the values
   * @return a box
   */
  @SafeVarargs
  public static <V extends Comparable<V>> Box<V> of(V... values) {
    return null;
  }

  /** An entry of the box, see {@link Map.Entry}. */
  public Map.Entry<String, T> entry(T[][] grid, Entry<T> inner) {
    return null;
  }

  /** A nested entry. */
  public static class Entry<E> {
  }
}

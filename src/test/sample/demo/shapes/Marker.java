package demo.shapes;

import java.lang.annotation.Documented;

/** Marks a shape<p>with more text. */
@Documented
public @interface Marker {
  /** The name. */
  String name();

  /** The tags. */
  String[] tags() default {};

  /** The colour. */
  Color color() default Color.GREEN;
}

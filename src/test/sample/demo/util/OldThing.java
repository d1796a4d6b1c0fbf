package demo.util;

/**
 * An old thing.
 *
 * @deprecated replaced by {@link Box}
 */
@Deprecated
public class OldThing {
}

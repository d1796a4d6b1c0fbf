/**
 * Shapes to draw. The package holds {@code Shape} and its kin.
 *
 * @author ann.author@example.org
 * @since 1.0
 */
package demo.shapes;

/** Utilities for the shapes. */
package demo.util;

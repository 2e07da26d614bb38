/*
 * Declares an empty class with no fields or methods.
 */
package com.melleria.manic.squares;

public class Utils {
}

/*
 * Declares an empty public class in the geometry package, with no fields or methods.
 */
package com.zenvono.game.geometry;

public class LineMaths {
}

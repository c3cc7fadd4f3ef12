/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.raldeto.ponds.skinadvisorlive.data;

public class StringIds {
}

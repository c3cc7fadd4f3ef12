/*
 * Holds one shared, publicly writable string map, starting out null.
 */
package Utilities;

import java.util.HashMap;

public class StringCache
{
    public static HashMap<String, String> cache = null;
}

/*
 * Holds one process-wide static int, readable and writable anywhere, starting at 0.
 */
package utils;

public class AppFlags {
    public static int flag = 0;
}

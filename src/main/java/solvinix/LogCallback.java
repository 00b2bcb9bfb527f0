/*
 * Declares a single callback that receives log text as a string.
 */
package solvinix;

public interface LogCallback {
    public void logString(String s);
}

/*
 * Single-method sink that receives strings to be logged.
 */
package sqlselect;

public interface LogCallback {
	
	void logString(String s);

}

/*
 * Callback that hands one String result to its implementer.
 */
package mellow.cyan.interfas;

public interface StringResult {
	public void result(String result);
}

/*
 * Callback that passes a single int index to its implementer.
 */
package mellow.cyan.interfas;

public interface SelectIndex {
	public void result(int index);
}

/*
 * Callback with no arguments; implementers decide what state() refreshes.
 */
package mellow.cyan.interfas;

public interface RefreshData {
	/**  强制刷新一次数据UI.  */
	public void state();
}

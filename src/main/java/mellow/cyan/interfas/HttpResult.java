/*
 * Callback that receives a request type code and its result text.
 */
package mellow.cyan.interfas;

public interface HttpResult {
	/**  返回结果.   */
	public void result(int requestType, String resultStr);
}

/*
 * Callback that delivers a JSON object together with an integer request tag.
 */
package mellow.cyan.interfas;

import org.json.JSONObject;

public interface SelectContent {
	public void result(int requestTag, JSONObject result);
}

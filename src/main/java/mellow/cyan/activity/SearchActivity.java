/*
 * Runs a video search screen. The search button sends the trimmed, UTF-8 encoded word to a search
 * handler. A reply with status "1" has its "List" array and the word stored in jsonList, and the
 * list is rebuilt only after every entry's image has been downloaded. Tapping a row sends a play
 * request carrying that row's vid and the stored user's uid, then opens PlayActivity. Search and
 * play requests share the httpRequest field, and each new request destroys the one before it.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.adapter.SimpleAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Kept as a field so the anonymous HttpResult callbacks can show toasts and start activities
	 * with it.
	 */
	private final Context context = this;
	/**
	 * jsonList holds the "List" and "Key" entries that the adapter and onItemClick read.
	 * objectUser stays null when no "User" record is stored or it fails to parse, and play
	 * requests then send uid 0.
	 */
	private JSONObject jsonList, objectUser;
	private ListView lvSearch;
	private EditText etSearch;
	/**
	 * Usable display height in pixels; the bar heights and text sizes below are fractions of it.
	 */
	private int disPlayHeight;
	private HttpRequest httpRequest;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate", null);
		// Translucent status and navigation bars are only requested from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_search);
		initWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whichever search or play request was started last.
		if (httpRequest != null) {
			httpRequest.destroy();
		}
	}

	private void initWidget() {

		QueryData queryData = new QueryData(context);
		String infoUser = queryData.select("User");

		if (infoUser != null) {
			try {
				objectUser = new JSONObject(infoUser);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "initWidget", e);
			}
		}
		// Index 1 of the returned pair is used as the height.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.activity_search_layout_title);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle.getLayoutParams();
		// The bar is one fifteenth of the height; for example, a height of 1800 gives 120 px.
		linearParams.height = disPlayHeight / 15;
		layoutTitle.setLayoutParams(linearParams);

		ImageView ivBack = (ImageView) findViewById(R.id.activity_search_iv_back);
		ivBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.activity_search_tv_title);
		// Half the bar height, so 60 px in the 1800 example; the smaller texts below use a third,
		// 40 px.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		TextView tvClear = (TextView) findViewById(R.id.activity_search_tv_clear);
		tvClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		tvClear.setOnClickListener(this);

		LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.activity_search_layout_search);
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) layoutSearch.getLayoutParams();
		linearParams1.height = disPlayHeight / 15;
		layoutSearch.setLayoutParams(linearParams1);

		etSearch = (EditText) findViewById(R.id.activity_search_et_search);
		etSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);

		TextView tvSearch = (TextView) findViewById(R.id.activity_search_tv_search);
		tvSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		tvSearch.setOnClickListener(this);

		lvSearch = (ListView) findViewById(R.id.activity_search_lv);
		// An empty object gives the adapter something to bind before the first search.
		jsonList = new JSONObject();
		lvSearch.setAdapter(new SimpleAdapter(context, jsonList));
		lvSearch.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_search_iv_back:
			finish();
			break;
		case R.id.activity_search_tv_clear:
			// Clearing swaps in a fresh object and rebinds, so the old results and key are dropped
			// together with the typed text.
			jsonList = new JSONObject();
			etSearch.setText("");
			lvSearch.setAdapter(new SimpleAdapter(context, jsonList));
			break;
		case R.id.activity_search_tv_search:
			String word = etSearch.getText().toString().trim();
			// Input that is blank after trimming sends no request.
			if (word.length() > 0) {
				searchVideoByWord(word);
			}
			break;
		default:
			break;
		}
	}

	private void searchVideoByWord(final String word) {

		// Destroys any request still running, so only the newest search or play reply is handled.
		if (httpRequest != null) {
			httpRequest.destroy();
		}
		httpRequest = new HttpRequest(context);
		String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Search";
		try {
			// If the encoding throws, the request is sent without the vname parameter.
			address += "&vname=" + URLEncoder.encode(word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "searchVideoByWord", e);
		}
		httpRequest.doSend(address, new HttpResult() {
			@Override
			public void result(int num, String content) {
				// Any result other than HTTP_DONE shows a failure toast and leaves the list
				// unchanged.
				switch (num) {
				case HttpRequest.HTTP_DONE:
					getVideoInfo(content, word);
					break;
				default:
					ToastUtil.show(context, "搜索失败");
					break;
				}
			}
		});
	}

	/**
	 * Parses the search reply, stores the results in jsonList, and starts the image downloads that
	 * end with the list being rebuilt.
	 */
	private void getVideoInfo(String content, String word) {

		JSONObject jsonObject = null;
		try {
			// Unparseable content shows a parse-failure toast and returns without touching
			// jsonList.
			jsonObject = new JSONObject(content);
		} catch (JSONException e) {
			LogSwitch.e(TAG, "getVideoInfo", e);
			ToastUtil.show(context, "数据解析失败");
			return;
		}

		// Status must be the string "1"; any other status, or none, shows the server's "message".
		if (jsonObject.has("status") && jsonObject.optString("status").equals("1")) {
			try {
				JSONArray jsonArray = jsonObject.optJSONArray("List");
				// put replaces the previous "List" and "Key" in the same jsonList object.
				jsonList.put("List", jsonArray);
				jsonList.put("Key", word);
				List<String> files = new ArrayList<String>();
				// Collects each entry's "imgeurl" in list order, so file i belongs to row i.
				for (int i = 0; i < jsonArray.length(); i++) {
					files.add(jsonArray.optJSONObject(i).optString("imgeurl"));
				}
				// Downloading starts at index 0, and only HTTP_LOADDONE rebinds the adapter. This
				// request is not kept in httpRequest, so onDestroy does not stop it.
				new HttpRequest(context).downLoadFile(files, 0, new HttpResult() {
					@Override
					public void result(int num, String content) {
						switch (num) {
						case HttpRequest.HTTP_LOADDONE:
							etSearch.setEnabled(false);
							lvSearch.setAdapter(new SimpleAdapter(context, jsonList));
							etSearch.setEnabled(true);
							break;
						default:
							break;
						}
					}
				});
				// The empty-result toast appears straight away, without waiting for the download
				// callback.
				if (jsonObject.optJSONArray("List").length() == 0) {
					ToastUtil.show(context, "没有搜索到相关信息");
				}
			} catch (JSONException e) {
				LogSwitch.e(TAG, "getVideoInfo", e);
			}
		} else {
			ToastUtil.show(context, jsonObject.optString("message"));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same "List" array that the adapter was built from.
		final JSONObject info = jsonList.optJSONArray("List").optJSONObject(position);
		String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play";
		address += "&vid=" + info.optString("vid");
		// A stored user without "uid" also falls back to "0".
		if (objectUser != null) {
			address += "&uid=" + objectUser.optString("uid", "0");
		} else {
			address += "&uid=" + "0";
		}
		if (httpRequest != null) {
			httpRequest.destroy();
		}
		httpRequest = new HttpRequest(context);
		httpRequest.doSend(address, new HttpResult() {
			@Override
			public void result(int num, String content) {
				switch (num) {
				case HttpRequest.HTTP_DONE:
					try {
						JSONObject jsonObject = new JSONObject(content);
						// A status other than "1" shows the server message, and nothing is
						// started.
						if (!jsonObject.optString("status").equals("1")) {
							ToastUtil.show(context, jsonObject.optString("message"));
							return;
						}
						
						// PlayActivity receives a three-string array under "INTENT" in the order
						// num, message, vname, with the name taken from the tapped row.
						String[] strs = { jsonObject.optString("num"), jsonObject.optString("message"),
								info.optString("vname") };
						Intent intentPlayer = new Intent(context, PlayActivity.class);
						intentPlayer.putExtra("INTENT", strs);
						context.startActivity(intentPlayer);
					} catch (JSONException e) {
						LogSwitch.e(TAG, "result", e);
						ToastUtil.show(context, "数据解析失败");
					}
					break;
				default:
					break;
				}
			}
		});
	}

}

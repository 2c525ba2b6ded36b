/*
 * Shows one video channel as a grid of sub-category labels and a paged grid of videos, and starts
 * playback for a logged-in user. onCreate builds the views through initWidget, which requests page
 * 1 for the channel given by the LEVEL extra. Each response fills the label grid once and appends
 * its videos, whose images are downloaded before the video grid is rebuilt. Tapping a label
 * restarts paging for that label's pid, and the load-more text asks for the next page. Tapping a
 * video checks the stored user record, then either shows the reminder popup or requests play data
 * and opens PlayActivity.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.adapter.ClassifyAdapter;
import mellow.cyan.adapter.LabelAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.GridItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifyActivity extends Activity implements View.OnClickListener {
	
	private final String TAG = this.getClass().getSimpleName();
	private final Context context = this;
	/**
	 * arrayVideo holds every video loaded so far for the current label; it is null before the
	 * first page arrives and again after a label tap. arrayLabel holds the label list from the
	 * first response that carried one.
	 */
	private JSONArray arrayVideo, arrayLabel;
	private GridItem gridVideo, gridLabel;
	/**
	 * Index 0 is the last page number requested and index 1 the total page count reported by the
	 * server; comparing the two decides whether load-more is shown.
	 */
	private int[] pageLabel = new int[2];
	/**
	 * vLastLabel is the label item currently highlighted, vWindow is the popup's content, and
	 * vParent serves only as the anchor passed to showAtLocation.
	 */
	private View vLastLabel, vWindow, vParent;
	/**
	 * level is the channel index from the LEVEL extra; it is sent as cid and also picks the title.
	 */
	private int disPlayHeight, level;
	private JSONObject objectUser;
	/**
	 * Empty until a label is tapped, so the first request sends an empty pid.
	 */
	private String pidVideo = "";
	private TextView tvLoadMore, tvRemind, tvButton;
	private PopupWindow window;
	/**
	 * Used for the play request and destroyed in onDestroy; page requests create their own local
	 * instances.
	 */
	private HttpRequest httpRequest;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate", null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_classify);
		initWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the login state each time the screen comes back, for instance from
		// LoginActivity. objectUser keeps the record only when its isLogined flag is true and is
		// set to null otherwise; if no record is stored at all, the earlier value stays.
		try {
			String tmpUser = new QueryData(context).select("User");
			if (tmpUser != null) {
				objectUser = new JSONObject(tmpUser);
				if (!objectUser.optBoolean("isLogined"))
					objectUser = null;
			}
		} catch (JSONException e) {
			LogSwitch.e(TAG, "initWidget", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpRequest != null)
			httpRequest.destroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_classify_iv_back:
			finish();
			break;
		case R.id.activity_classify_layout_search:
			startActivity(new Intent(context, SearchActivity.class));
			break;
		case R.id.activity_classify_tv_video:
			getVideoListInfo(pidVideo);
			break;
		case R.id.layout_remind_iv_close:
			window.dismiss();
			break;
		case R.id.layout_remind_tv_btn:
			// The button text tells which prompt is showing. The text that the video tap sets for
			// a user who is not logged in opens LoginActivity, and the other label closes this
			// screen; in both cases the popup is then dismissed.
			String text = ((TextView) v).getText().toString();
			if (text.equals("好的")) {
				startActivity(new Intent(context, LoginActivity.class));
			} else if (text.equals("去购买")) {
				finish();
			}
			window.dismiss();
			break;
		}
	}

	private void initWidget() {
		httpRequest = new HttpRequest(context);
		// Index 1 of the returned array is taken as the usable height, and most sizes below are
		// one fifteenth of it. For example, 1920 px gives a 128 px title bar, 64 px title text and
		// 42 px search text, because integer division drops the remainder.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];

		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.activity_classify_layout_title);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle
				.getLayoutParams();
		linearParams.height = disPlayHeight / 15;
		layoutTitle.setLayoutParams(linearParams);

		ImageView ivBack = (ImageView) findViewById(R.id.activity_classify_iv_back);
		ivBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.activity_classify_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		TextView tvSearch = (TextView) findViewById(R.id.activity_classify_tv_search);
		tvSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15
				/ 3);

		LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.activity_classify_layout_search);
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutSearch
				.getLayoutParams();
		relativeParams.height = disPlayHeight / 15;
		layoutSearch.setLayoutParams(relativeParams);
		layoutSearch.setOnClickListener(this);

		gridLabel = (GridItem) findViewById(R.id.activity_classify_gv_label);
		gridLabel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Resetting the page to 0 and clearing arrayVideo makes the next request fetch
				// page 1 and start a fresh list, instead of appending to the previous label's
				// videos.
				pageLabel[0] = 0;
				pidVideo = arrayLabel.optJSONObject(position).optString("pid");
				arrayVideo = null;
				setLabelState(view);
				getVideoListInfo(pidVideo);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		vWindow = LayoutInflater.from(context).inflate(R.layout.layout_remind,
				layout, false);
		vParent = LayoutInflater.from(context).inflate(
				R.layout.activity_classify, layout, false);
		// The popup fills the screen and ignores touches outside it, so it stays up until the
		// close icon or the button is tapped.
		window = new PopupWindow(context);
		window.setWidth(LayoutParams.MATCH_PARENT);
		window.setHeight(LayoutParams.MATCH_PARENT);
		window.setContentView(vWindow);
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.color.black_trans);
		window.setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
		window.setOutsideTouchable(false);

		ImageView close = (ImageView) vWindow
				.findViewById(R.id.layout_remind_iv_close);
		close.setOnClickListener(this);

		tvRemind = (TextView) vWindow
				.findViewById(R.id.layout_remind_tv_remind);
		tvRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15
				/ 2);

		tvButton = (TextView) vWindow.findViewById(R.id.layout_remind_tv_btn);
		tvButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		tvButton.setOnClickListener(this);

		gridVideo = (GridItem) findViewById(R.id.activity_classify_gv_video);
		gridVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The user record is read again here rather than relying on onResume, so a login
				// that happened since then is seen.
				objectUser = new QueryData(context).getUserInfo();
				if (objectUser == null
						|| !objectUser.optBoolean("isLogined")) {
					tvRemind.setText("请先登录");
					tvButton.setText("好的");
					window.showAtLocation(vParent, Gravity.CENTER, 0, 0);
				} else {
					if (arrayVideo != null) {
						final JSONObject info = arrayVideo
								.optJSONObject(position);
						// The play request carries the tapped video's vid and the user's uid,
						// which falls back to "0" when the record has none.
						String url = "http://203.0.113.10/Handler/Ashx_Video.ashx?action="
								+ "Play";
						url += "&vid=" + info.optString("vid");
						url += "&uid=" + objectUser.optString("uid", "0");
						if (httpRequest != null)
							httpRequest.destroy();
						httpRequest.doSend(url, new HttpResult() {
							@Override
							public void result(int flag, String result) {
								switch (flag) {
								case HttpRequest.HTTP_DONE:
									try {
										JSONObject object = new JSONObject(
												result);
										// Any status other than "1" shows the server's message. On
										// success, the num and message fields plus the video's
										// vname go to PlayActivity as a three-string array under
										// the INTENT extra.
										if (!object.optString("status").equals(
												"1"))
											ToastUtil.show(context, object
													.optString("message"));
										else {
											final String[] send = {
													object.optString("num"),
													object.optString("message"),
													info.optString("vname") };
											Intent intent = new Intent(context,
													PlayActivity.class);
											intent.putExtra("INTENT", send);
											context.startActivity(intent);
										}
									} catch (JSONException e) {
										LogSwitch.e(TAG,
												"result", e);
										ToastUtil.show(context, "数据解析失败");
									}
									break;
								}
							}
						});
					}
				}
			}
		});

		tvLoadMore = (TextView) findViewById(R.id.activity_classify_tv_video);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvLoadMore
				.getLayoutParams();
		params.height = disPlayHeight / 15;
		tvLoadMore.setLayoutParams(params);
		tvLoadMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15
				/ 3);
		tvLoadMore.setOnClickListener(this);
		tvLoadMore.setVisibility(View.GONE);

		// LEVEL defaults to 0 and indexes the levelvideo string array, so the caller must pass a
		// value within that array's bounds.
		level = getIntent().getIntExtra("LEVEL", 0);
		tvTitle.setText(getResources().getStringArray(R.array.levelvideo)[level]);
		getVideoListInfo(pidVideo);
	}

	/**
	 * Moves the highlight: it restores the previously selected item's text colour and background,
	 * then marks the tapped item, so at most one label looks selected.
	 */
	private void setLabelState(View view) {
		if (vLastLabel != null) {
			TextView tvLabel = (TextView) vLastLabel
					.findViewById(R.id.item_label_tv_label);
			tvLabel.setTextColor(getResources().getColor(R.color.textcolor_sort_4));
			tvLabel.setBackgroundResource(R.drawable.rect_label_0);
		}
		vLastLabel = view;
		TextView tvLabel = (TextView) vLastLabel
				.findViewById(R.id.item_label_tv_label);
		tvLabel.setTextColor(getResources().getColor(R.color.white));
		tvLabel.setBackgroundResource(R.drawable.rect_label_1);
	}

	/**
	 * Requests the next page for the given label id. pageLabel[0] is pre-incremented, so after a
	 * label tap resets it to 0 the first call asks for page 1, and each load-more click asks for
	 * the page after that, 10 items per page. Load-more is hidden first so it cannot be tapped
	 * again until the response decides whether to show it.
	 */
	private void getVideoListInfo(String id) {
		tvLoadMore.setVisibility(View.GONE);
		String url = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=" + "ChannelMore";
		url += "&cid=" + level;
		url += "&pid=" + id;
		url += "&pageno=" + (++pageLabel[0]);
		url += "&pageSize=" + 10;

		HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.doSend(url, new HttpResult() {
			@Override
			public void result(int flag, String result) {
				switch (flag) {
				case HttpRequest.HTTP_DONE:
					JSONObject object = null;
					try {
						object = new JSONObject(result);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
					// An unparseable body ends the callback with nothing shown, a status other
					// than "1" is ignored, and a connection failure only shows a toast.
					if (object == null)
						return;
					if (object.optString("status").equals("1")) {
						// If totalpage is missing it counts as 1, so load-more stays hidden after
						// the first page.
						pageLabel[1] = object.optInt("totalpage", 1);
						getLabelInfo(object.optJSONArray("List1"));
						getVideoInfo(object.optJSONArray("List2"));
					}
					break;
				case HttpRequest.HTTP_CONNECTFAIL:
					ToastUtil.show(context, "连接失败");
					break;
				}
			}
		});
	}

	/**
	 * Fills the label grid only from the first response that has a label list; later responses
	 * leave it unchanged, which keeps positions stable for the label tap handler. If the first
	 * response has no list, this.arrayLabel stays null and a later response can still set it.
	 */
	private void getLabelInfo(JSONArray arrayLabel) {
		if (this.arrayLabel == null) {
			this.arrayLabel = arrayLabel;
			gridLabel.setAdapter(new LabelAdapter(context, arrayLabel));
		}
	}

	/**
	 * Appends a page to arrayVideo by joining JSON text. The stored array's text loses its closing
	 * bracket and the new one loses its opening bracket, so [a,b] and [c] become "[a,b" + "," +
	 * "c]" = [a,b,c]. If the joined text fails to parse, arrayVideo keeps the earlier pages.
	 */
	private void getVideoInfo(JSONArray array) {
		if (arrayVideo == null)
			arrayVideo = array;
		else {
			String lastString = arrayVideo.toString();
			lastString = lastString.substring(0,
					lastString.lastIndexOf("]"));
			String newString = array.toString();
			newString = newString
					.substring(newString.indexOf("[") + 1,
							newString.length());
			try {
				arrayVideo = new JSONArray(lastString + "," + newString);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "getVideoInfo", e);
			}
		}

		// Only the new page's imgeurl values are downloaded, starting from index 0. When the
		// download reports HTTP_LOADDONE, the grid is rebuilt with the whole accumulated list.
		List<String> listPic = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			listPic.add(array.optJSONObject(i).optString("imgeurl"));
		}
		new HttpRequest(context).downLoadFile(listPic, 0, new HttpResult() {
			@Override
			public void result(int flag, String result) {
				switch (flag) {
				case HttpRequest.HTTP_LOADDONE:
					gridVideo.setAdapter(new ClassifyAdapter(context,
							arrayVideo));
					// Example: after page 2 of 3, load-more shows; after page 3 of 3, it stays
					// hidden.
					if (pageLabel[0] >= pageLabel[1]) {
						tvLoadMore.setVisibility(View.GONE);
					} else {
						tvLoadMore.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		});
	}

}

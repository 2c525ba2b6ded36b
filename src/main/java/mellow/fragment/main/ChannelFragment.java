/*
 * Shows three grids of channel videos (sections A, B and C), each with a header row and a "more"
 * link, plus a full-screen popup reminder. About five seconds after the view is created, or at
 * once when refreshPage is called, initData fetches one channel listing. The listing's three
 * arrays go to getAInfo, getBInfo and getCInfo, and each of these stores its array, downloads the
 * item images and then sets a LevelAdapter on its grid. noteRefreshState counts the three download
 * results in functionState and notifies the registered RefreshData once all have reported. Tapping
 * a grid item re-reads the user info, shows the login popup if needed, or else requests play data
 * through the shared httpRequest field and opens PlayActivity.
 */
package mellow.fragment.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.ClassifyActivity;
import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.PlayActivity;
import mellow.cyan.adapter.LevelAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.interfas.RefreshData;
import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.GridItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFragment extends Fragment implements View.OnClickListener {
	public Context context;
	private View view;
	private View viewWindow;
	private PopupWindow window;
	/**
	 * Screen height in pixels without the status bar; each header row is one fifteenth of it.
	 */
	private int disPlayHeight;
	private LinearLayout layoutA, layoutB, layoutC;
	private TextView tvTitleA, tvTitleB, tvTitleC, tvMoreA, tvMoreB, tvMoreC, remind, button;
	private ImageView close;
	private GridItem gridItemA, gridItemB, gridItemC;
	private HttpRequest httpRequest;
	private SelectIndex selectIndex;
	private RefreshData refreshData;
	/**
	 * One flag per section, where indexes 0, 1 and 2 stand for A, B and C. noteRefreshState sets
	 * them, and the constructor and refreshPage replace the array with a fresh all-false one.
	 */
	private boolean functionState[];
	/**
	 * Holds the items from the last successful listing. Item taps index into it by grid position,
	 * which lines up because the grid's adapter is built from the same array.
	 */
	private JSONArray arrayA;
	private JSONArray arrayB;
	private JSONArray arrayC;
	/**
	 * Re-read from QueryData on every grid item tap, so a login finished in LoginActivity counts
	 * on the next tap.
	 */
	private JSONObject objectUser;

	/**
	 * Posted with a 5000 ms delay from onCreateView; it only forwards to handler, so initData runs
	 * on the handler's thread.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initData();
			super.handleMessage(msg);
		}
	};
	private String TAG = getClass().getSimpleName();
	public ChannelFragment(Context context, SelectIndex selectIndex) {
		this.context = context;
		this.selectIndex = selectIndex;
		functionState = new boolean[3];
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.v(TAG, "onCreateView", null);
		view = inflater.inflate(R.layout.fragment_channel, container, false);
		viewWindow = inflater.inflate(R.layout.layout_remind, container, false);
		initWidget(view);
		// Delays the first load. refreshPage and onDestroyView remove this pending callback, so it
		// does not load again after a manual refresh or after the view is gone.
		handler.postDelayed(runnable, 5000);
		return view;
	}
	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
		// A grid gets an adapter only after its image download reported HTTP_LOADDONE, so sections
		// that never loaded are skipped here.
		if (gridItemA.getAdapter() != null) {
			((LevelAdapter) gridItemA.getAdapter()).releaseMemory();
		}
		if (gridItemB.getAdapter() != null) {
			((LevelAdapter) gridItemB.getAdapter()).releaseMemory();
		}
		if (gridItemC.getAdapter() != null) {
			((LevelAdapter) gridItemC.getAdapter()).releaseMemory();
		}
	}
	@Override
	public void onResume() {
		LogSwitch.v(TAG, "onResume", null);
		super.onResume();
	}
	@Override
	public void onStop() {
		LogSwitch.v(TAG, "onStop", null);
		super.onStop();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeCallbacks(runnable);
	}
	@Override
	public void onClick(View v) {
		// Only the three "more" cases set intent; the popup cases act directly and leave it null,
		// so nothing is started at the end.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.fragment_channel_layout_a_more:
			intent = new Intent(context, ClassifyActivity.class);
			// LEVEL tells ClassifyActivity which section was picked: 1, 2 and 3 for A, B and C.
			intent.putExtra("LEVEL", 1);
			break;
		case R.id.fragment_channel_layout_b_more:
			intent = new Intent(context, ClassifyActivity.class);
			intent.putExtra("LEVEL", 2);
			break;
		case R.id.fragment_channel_layout_c_more:
			intent = new Intent(context, ClassifyActivity.class);
			intent.putExtra("LEVEL", 3);
			break;

		case R.id.layout_remind_iv_close:
			window.dismiss();
			break;
		case R.id.layout_remind_tv_btn:
			// The popup button acts on its current label. "好的" opens LoginActivity, "去购买" passes 3
			// to selectIndex, and any other label only closes the popup.
			String name = ((TextView) v).getText().toString();
			if (name.equals("好的")) {
				startActivity(new Intent(context, LoginActivity.class));
			} else if (name.equals("去购买")) {
				selectIndex.result(3);
			}
			window.dismiss();
			break;

		default:
			break;
		}

		if (null != intent) {
			startActivity(intent);
		}
	}
	private void initWidget(final View view) {
		// Index 1 of the returned array is the height. For example, a height of 1500 px gives rows
		// of 100 px, title and "more" text of 100/3 = 33 px (integer division) and popup text of
		// 50 px.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];

		layoutA = (LinearLayout) view.findViewById(R.id.fragment_channel_layout_a);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutA.getLayoutParams();
		linearParams.height = disPlayHeight / 15;
		layoutA.setLayoutParams(linearParams);
		tvTitleA = (TextView) view.findViewById(R.id.fragment_channel_tv_a);
		tvTitleA.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		view.findViewById(R.id.fragment_channel_layout_a_more).setOnClickListener(this);

		// The popup fills the screen and shows the layout_remind view inflated in onCreateView, so
		// initWidget must run after both inflations.
		window = new PopupWindow(context);
		window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		window.setContentView(viewWindow);
		@SuppressWarnings("deprecation")
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.color.black_trans);
		@SuppressWarnings("deprecation")
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		window.setBackgroundDrawable(bitmapDrawable);
		window.setOutsideTouchable(false);
		close = (ImageView) viewWindow.findViewById(R.id.layout_remind_iv_close);
		close.setOnClickListener(this);
		remind = (TextView) viewWindow.findViewById(R.id.layout_remind_tv_remind);
		remind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		button = (TextView) viewWindow.findViewById(R.id.layout_remind_tv_btn);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		button.setOnClickListener(this);

		tvMoreA = (TextView) view.findViewById(R.id.fragment_channel_tv_a_more);
		tvMoreA.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		gridItemA = (GridItem) view.findViewById(R.id.fragment_channel_gv_a);
		gridItemA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int index,
					long id) {
				objectUser = new QueryData(context).getUserInfo();
				// A missing user record, or one whose "isLogined" is false or absent, counts as
				// logged out and shows the login prompt instead of playing.
				if (null == objectUser || !objectUser.optBoolean("isLogined")) {
					remind.setText("请先登录");
					button.setText("好的");
					window.showAtLocation(view, Gravity.CENTER, 0, 0);
					return;
				}
				// Until the listing arrives, arrayA is null and a tap from a logged-in user does
				// nothing.
				if (null != arrayA) {
					final JSONObject info = arrayA.optJSONObject(index);
					// The play request carries the item's "vid" and the user's "uid", which
					// defaults to "0" when the record has none.
					String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play";
					address = address + "&vid=" + info.optString("vid");
					address = address + "&uid=" + objectUser.optString("uid", "0");
					// The same httpRequest field, created in initData, serves taps in all three
					// grids; destroy is called on it before each new send.
					if (null != httpRequest) {
						httpRequest.destroy();
					}
					httpRequest.doSend(address, new HttpResult() {
						@Override
						public void result(int type, String message) {
							// Only HTTP_DONE is handled, and other result types are dropped
							// silently. A "status" of "1" means success; any other value shows the
							// server's "message" as a toast.
							if (type == HttpRequest.HTTP_DONE) {
								try {
									JSONObject object = new JSONObject(message);
									if (!object.optString("status").equals("1")) {
										ToastUtil.show(context, object.optString("message"));
									} else {
										// PlayActivity receives a three-element String array under
										// "INTENT": [0] is "num", [1] is "message" from the reply,
										// and [2] is the tapped item's "vname".
										String[] str = new String[3];
										str[0] = object.optString("num");
										str[1] = object.optString("message");
										str[2] = info.optString("vname");
										Intent intent = new Intent(context, PlayActivity.class);
										intent.putExtra("INTENT", str);
										context.startActivity(intent);
									}
								} catch (JSONException e) {
									LogSwitch.e(TAG, "result", e);
								}
							}
						}
					});
				}
			}
		});

		// Section B repeats section A's sizing and tap handling, but it reads arrayB, and its
		// "more" link sends LEVEL 2.
		layoutB = (LinearLayout) view.findViewById(R.id.fragment_channel_layout_b);
		linearParams = (LinearLayout.LayoutParams) layoutB.getLayoutParams();
		linearParams.height = disPlayHeight / 15;
		layoutB.setLayoutParams(linearParams);
		tvTitleB = (TextView) view.findViewById(R.id.fragment_channel_tv_b);
		tvTitleB.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		view.findViewById(R.id.fragment_channel_layout_b_more).setOnClickListener(this);
		tvMoreB = (TextView) view.findViewById(R.id.fragment_channel_tv_b_more);
		tvMoreB.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		gridItemB = (GridItem) view.findViewById(R.id.fragment_channel_gv_b);
		gridItemB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int index,
					long id) {
				objectUser = new QueryData(context).getUserInfo();
				if (null == objectUser || !objectUser.optBoolean("isLogined")) {
					remind.setText("请先登录");
					button.setText("好的");
					window.showAtLocation(view, Gravity.CENTER, 0, 0);
					return;
				}
				if (null != arrayB) {
					final JSONObject info = arrayB.optJSONObject(index);
					String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play";
					address = address + "&vid=" + info.optString("vid");
					address = address + "&uid=" + objectUser.optString("uid", "0");
					if (null != httpRequest) {
						httpRequest.destroy();
					}
					httpRequest.doSend(address, new HttpResult() {
						@Override
						public void result(int type, String message) {
							if (type == HttpRequest.HTTP_DONE) {
								try {
									JSONObject object = new JSONObject(message);
									if (!object.optString("status").equals("1")) {
										ToastUtil.show(context, object.optString("message"));
									} else {
										String[] str = new String[3];
										str[0] = object.optString("num");
										str[1] = object.optString("message");
										str[2] = info.optString("vname");
										Intent intent = new Intent(context, PlayActivity.class);
										intent.putExtra("INTENT", str);
										context.startActivity(intent);
									}
								} catch (JSONException e) {
									LogSwitch.e(TAG, "result", e);
								}
							}
						}
					});
				}
			}
		});
		// Section C repeats the same pattern with arrayC, and its "more" link sends LEVEL 3.
		layoutC = (LinearLayout) view.findViewById(R.id.fragment_channel_layout_c);
		linearParams = (LinearLayout.LayoutParams) layoutC.getLayoutParams();
		linearParams.height = disPlayHeight / 15;
		layoutC.setLayoutParams(linearParams);
		tvTitleC = (TextView) view.findViewById(R.id.fragment_channel_tv_c);
		tvTitleC.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		view.findViewById(R.id.fragment_channel_layout_c_more).setOnClickListener(this);
		tvMoreC = (TextView) view.findViewById(R.id.fragment_channel_tv_c_more);
		tvMoreC.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		gridItemC = (GridItem) view.findViewById(R.id.fragment_channel_gv_c);
		gridItemC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int index,
					long id) {
				objectUser = new QueryData(context).getUserInfo();
				if (null == objectUser || !objectUser.optBoolean("isLogined")) {
					remind.setText("请先登录");
					button.setText("好的");
					window.showAtLocation(view, Gravity.CENTER, 0, 0);
					return;
				}

				if (null != arrayC) {
					final JSONObject info = arrayC.optJSONObject(index);
					String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play";
					address = address + "&vid=" + info.optString("vid");
					address = address + "&uid=" + objectUser.optString("uid", "0");
					if (null != httpRequest) {
						httpRequest.destroy();
					}
					httpRequest.doSend(address, new HttpResult() {
						@Override
						public void result(int type, String message) {
							if (type == HttpRequest.HTTP_DONE) {
								try {
									JSONObject object = new JSONObject(message);
									if (!object.optString("status").equals("1")) {
										ToastUtil.show(context, object.optString("message"));
									} else {
										String[] str = new String[3];
										str[0] = object.optString("num");
										str[1] = object.optString("message");
										str[2] = info.optString("vname");
										Intent intent = new Intent(context, PlayActivity.class);
										intent.putExtra("INTENT", str);
										context.startActivity(intent);
									}
								} catch (JSONException e) {
									LogSwitch.e(TAG, "result", e);
								}
							}
						}
					});
				}
			}
		});
	}
	private void initData() {
		// This instance is kept for play requests from item taps, while the listing below uses its
		// own separate HttpRequest.
		httpRequest = new HttpRequest(context);
		String addressVideo = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Channel";
		new HttpRequest(context).doSend(addressVideo, new HttpResult() {
			@Override
			public void result(int type, String message) {
				if (type == HttpRequest.HTTP_DONE) {
					JSONObject object = null;
					try {
						object = new JSONObject(message);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
					// List1, List2 and List3 feed sections A, B and C in that order. The return
					// skips the direct callback below, so completion is reported later by
					// noteRefreshState after the three downloads.
					if (null != object && object.optString("status").equals("1")) {
						getAInfo(object.optJSONArray("List1"));
						getBInfo(object.optJSONArray("List2"));
						getCInfo(object.optJSONArray("List3"));
						return;
					}
				}
				// Reached on any result other than HTTP_DONE, on an unparseable body, or on a
				// status other than "1", so the refreshPage caller is notified at once instead of
				// waiting for downloads that never start.
				if (null != refreshData) {
					refreshData.state();
				}
			}
		});
	}
	private void getAInfo(final JSONArray array) {
		arrayA = array;
		List<String> address = new ArrayList<String>();
		// Collects each item's "imgeurl" in array order and passes the list to downLoadFile.
		for (int i = 0; i < array.length(); i++) {
			address.add(array.optJSONObject(i).optString("imgeurl"));
		}
		new HttpRequest(context).downLoadFile(address, 0, new HttpResult() {
			@Override
			public void result(int type, String message) {
				// The section is marked done on every result type, so a failed download still
				// counts toward completion. The adapter is set only on HTTP_LOADDONE, which leaves
				// the grid unchanged otherwise.
				noteRefreshState(0);
				if (type == HttpRequest.HTTP_LOADDONE) {
					gridItemA.setAdapter(new LevelAdapter(context, array));
				}
			}
		});
	}
	/**
	 * Same flow as getAInfo, but for section B: it stores arrayB, reports index 1 and fills
	 * gridItemB.
	 */
	private void getBInfo(final JSONArray array) {
		arrayB = array;
		List<String> address = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			address.add(array.optJSONObject(i).optString("imgeurl"));
		}
		new HttpRequest(context).downLoadFile(address, 0, new HttpResult() {
			@Override
			public void result(int type, String message) {
				noteRefreshState(1);
				if (type == HttpRequest.HTTP_LOADDONE) {
					gridItemB.setAdapter(new LevelAdapter(context, array));
				}
			}
		});
	}
	/**
	 * Same flow as getAInfo, but for section C: it stores arrayC, reports index 2 and fills
	 * gridItemC.
	 */
	private void getCInfo(final JSONArray array) {
		arrayC = array;
		List<String> address = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			address.add(array.optJSONObject(i).optString("imgeurl"));
		}
		new HttpRequest(context).downLoadFile(address, 0, new HttpResult() {
			@Override
			public void result(int type, String message) {
				noteRefreshState(2);
				if (type == HttpRequest.HTTP_LOADDONE) {
					gridItemC.setAdapter(new LevelAdapter(context, array));
				}
			}
		});
	}
	/**
	 * Sets this section's flag, then ANDs all the flags. For example, after A and C have reported,
	 * the flags are {true, false, true}, the result is false and nothing fires; when B reports,
	 * all are true and refreshData.state() runs. Flags are not cleared afterwards, so any further
	 * report before the next refreshPage fires the callback again.
	 */
	private void noteRefreshState(int position) {
		functionState[position] = true;
		boolean isSuccess = true;
		for (int i = 0; i < functionState.length; i++) {
			if (isSuccess && functionState[i]) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
		}
		if (isSuccess && null != refreshData) {
			refreshData.state();
		}
	}
	/**
	 * Cancels the pending delayed load, stores the callback, resets the flags and loads at once.
	 * The callback then comes either from the failure path in initData or from noteRefreshState.
	 */
	public void refreshPage(RefreshData refreshData) {
		handler.removeCallbacks(runnable);
		this.refreshData = refreshData;
		functionState = new boolean[3];
		initData();
	}
}

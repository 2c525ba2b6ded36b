/*
 * Shows a paged list of the stored user's orders requested with status 1, plus a full-screen
 * detail popup (with pay and cancel actions) and a delete confirmation popup. onCreateView
 * inflates the root and both popup layouts, initWidget sizes every view from the screen size and
 * wires clicks, then initData reads the "User" record and starts getListInfo. Each page response
 * is merged into arrayList, its images are downloaded, and only then is the adapter rebuilt and
 * the load-more button toggled. Shared state: arrayList, selectedList (set by item clicks, read by
 * pay and delete), pageLabel, and one HttpRequest reused by list and delete calls.
 */
package mellow.fragment.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.PayActivity;
import mellow.cyan.adapter.OrderAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnfinishedFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Supplied through the constructor and used for requests, resources, intents and the popups.
	 */
	private final Context context;
	/**
	 * Anchor passed to showAsDropDown when the detail popup opens.
	 */
	public RelativeLayout layoutParent;
	/**
	 * view is the fragment root and also the anchor for the centered delete popup; vDetail and
	 * vDelete are the popups' content views.
	 */
	private View view, vDetail, vDelete;
	private FixedList listView;
	private TextView tvLoadMore, vtvName, vtvPrice, vtvNo, vtvState, vtvDtl,
			vtvDtlName, vtvDtlAmount, vtvDtlPostCompany, vtvDtlPostNo,
			vtvDtlPostAddress, vtvDtlDate, vtvDtlPrice, vtvDtlCancel, vtvDtlPay;
	private ImageView vivThum;
	private LinearLayout layoutPay;
	private PopupWindow wDetail, wDelete;

	/**
	 * Parsed user record; its "mobile" is sent with every list request, so getListInfo needs it
	 * set first.
	 */
	private JSONObject objectUser;
	/**
	 * All loaded pages concatenated in order, so a list position indexes straight into it.
	 */
	private JSONArray arrayList;
	private OrderAdapter adapter;
	private HttpRequest httpRequest;
	/**
	 * Position of the last tapped row; the pay and delete actions both act on this entry.
	 */
	private int selectedList;
	
	/**
	 * Index 0 is the last requested page number (starts at 0, so the first request asks for page
	 * 1); index 1 is the total page count from the server.
	 */
	private int[] pageLabel;
	/**
	 * Maps an order's integer "status" (expected 0 to 3) to the label shown in the detail popup.
	 */
	private String[] status;

	public UnfinishedFragment(Context context) {
		this.context = context;
		pageLabel = new int[2];
		status = new String[]{"","未付款","已付款","已发货"};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.v(TAG, "onCreateView", null);

		// Inflated without attaching; the two popup layouts are handed to their PopupWindows in
		// initWidget.
		view = inflater.inflate(R.layout.fragment_orderstate, container, false);

		vDetail = inflater.inflate(R.layout.layout_order, container, false);

		vDelete = inflater.inflate(R.layout.layout_delete, container, false);

		// Must run before initData, because the network callbacks use listView, tvLoadMore and the
		// popups it sets up.
		initWidget(view);

		initData();

		return view;
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();

		// Closes any open popup when the fragment pauses so neither stays on screen over another
		// page.
		if (wDelete != null) {
			wDelete.dismiss();
		}

		if (wDetail != null) {
			wDetail.dismiss();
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
	public void onClick(View v) {
		switch (v.getId()) {
		// Fetches the next page; the button is only visible while more pages remain.
		case R.id.fragment_orderstate_tv_loadmore:
			getListInfo();
			break;
		case R.id.layout_order_tv_cancel:
			// The detail popup's cancel asks for confirmation first; the actual delete happens on
			// the confirm button.
			wDelete.showAtLocation(view, Gravity.CENTER, 0, 0);
			break;
		case R.id.layout_order_tv_pay:
			Intent intent = new Intent(context,PayActivity.class);
			try {
				// Edits the stored order in place, so the added keys stay in arrayList: "remark"
				// and "orderID" are copied from name and OrderNo, name and price are rewritten as
				// strings, and "Amount" is fixed at 1.
				JSONObject object = arrayList.optJSONObject(selectedList);
				object.put("remark", object.optString("name"));
				object.put("name", object.optString("name"));
				object.put("price", object.optString("price"));
				object.put("Amount", 1);
				object.put("orderID", object.optString("OrderNo"));
				intent.putExtra("GOOD", object.toString());
				startActivity(intent);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "onClick", e);
			}
			break;
		case R.id.layout_delete_tv_cancel:
			wDelete.dismiss();
			break;
		case R.id.layout_delete_tv_sure:
			// The delete request is asynchronous, so the confirmation closes at once; the detail
			// popup closes later in the response callback.
			deleteOrder(arrayList.optJSONObject(selectedList));
			wDelete.dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		showGoodDetail(arrayList.optJSONObject(position));
		selectedList = position;
	}

	@SuppressLint("CutPasteId")
	private void initWidget(View view) {
		// Index 0 is width and index 1 is height in pixels; all sizes below derive from them, e.g.
		// height 1800 gives text of 1800/15/3 = 40 px or 1800/15/2 = 60 px.
		int[] displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		int width = displaySize[0];
		int height = displaySize[1];

		listView = (FixedList) view
				.findViewById(R.id.fragment_orderstate_lv);
		listView.setOnItemClickListener(this);

		tvLoadMore = (TextView) view
				.findViewById(R.id.fragment_orderstate_tv_loadmore);
		tvLoadMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		tvLoadMore.setVisibility(View.GONE);
		tvLoadMore.setOnClickListener(this);

		wDetail = new PopupWindow(context);
		wDetail.setWidth(LayoutParams.MATCH_PARENT);
		wDetail.setHeight(LayoutParams.MATCH_PARENT);
		wDetail.setContentView(vDetail);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.color.black_trans);
		wDetail.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));

		vivThum = (ImageView) vDetail.findViewById(R.id.layout_order_iv_logo);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) vivThum
				.getLayoutParams();
		// Thumbnail is 4/9 of screen width with a 16:10 ratio, e.g. width 1080 gives 120*4 = 480
		// wide and 480/16*10 = 300 high.
		linearParams.width = width / 9 * 4;
		linearParams.height = width / 9 * 4 / 16 * 10;
		vivThum.setLayoutParams(linearParams);

		vtvName = (TextView) vDetail.findViewById(R.id.layout_order_tv_name);
		vtvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);
		vtvPrice = (TextView) vDetail.findViewById(R.id.layout_order_tv_price);
		vtvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvNo = (TextView) vDetail.findViewById(R.id.layout_order_tv_no);
		vtvNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvState = (TextView) vDetail.findViewById(R.id.layout_order_tv_state);
		vtvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtl = (TextView) vDetail.findViewById(R.id.layout_order_tv_detail);
		vtvDtl.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtlName = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_name);
		vtvDtlName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtlAmount = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_amount);
		vtvDtlAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtlPostCompany = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_postcompany);
		vtvDtlPostCompany.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
				/ 3);
		vtvDtlPostNo = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_postno);
		vtvDtlPostNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtlPostAddress = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_postaddress);
		vtvDtlPostAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtlDate = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_date);
		vtvDtlDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 3);
		vtvDtlPrice = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_detail_total);
		vtvDtlPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);
		layoutPay = (LinearLayout) vDetail
				.findViewById(R.id.layout_order_layout_pay);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutPay
				.getLayoutParams();
		// Pay/cancel bar takes 1/12 of screen height.
		layoutParams.height = height / 12;
		layoutPay.setLayoutParams(layoutParams);
		vtvDtlCancel = (TextView) vDetail
				.findViewById(R.id.layout_order_tv_cancel);
		vtvDtlCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);
		vtvDtlCancel.setOnClickListener(this);
		vtvDtlPay = (TextView) vDetail.findViewById(R.id.layout_order_tv_pay);
		vtvDtlPay.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);
		vtvDtlPay.setOnClickListener(this);

		wDelete = new PopupWindow(context);
		wDelete.setWidth(LayoutParams.MATCH_PARENT);
		wDelete.setHeight(LayoutParams.MATCH_PARENT);
		wDelete.setContentView(vDelete);
		wDelete.setOutsideTouchable(false);
		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
				R.color.black_trans);
		wDelete.setBackgroundDrawable(new BitmapDrawable(getResources(),
				bitmap1));

		LinearLayout layoutParent = (LinearLayout) vDelete
				.findViewById(R.id.layout_delete_layout_parent);
		LinearLayout.LayoutParams parentParams = (LinearLayout.LayoutParams) layoutParent
				.getLayoutParams();
		// Delete dialog is 3/4 of screen width, e.g. 1080 gives 270*3 = 810 px.
		parentParams.width = width / 4 * 3;
		layoutParent.setLayoutParams(parentParams);

		TextView vtvRemind = (TextView) vDelete
				.findViewById(R.id.layout_delete_remind);
		vtvRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);

		LinearLayout layoutButton = (LinearLayout) vDelete
				.findViewById(R.id.layout_delete_layout_button);
		LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) layoutButton
				.getLayoutParams();
		// Button row of the delete dialog is 1/13 of screen height.
		buttonParams.height = height / 13;
		layoutButton.setLayoutParams(buttonParams);

		TextView vtvCancel = (TextView) vDelete
				.findViewById(R.id.layout_delete_tv_cancel);
		vtvCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);
		vtvCancel.setOnClickListener(this);
		TextView vtvSure = (TextView) vDelete
				.findViewById(R.id.layout_delete_tv_sure);
		vtvSure.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);
		vtvSure.setOnClickListener(this);
	}

	private void initData() {
		try {
			QueryData queryData = new QueryData(context);
			String jsonUser = queryData.select("User");

			// With no stored user nothing is requested and the list stays empty.
			if (jsonUser != null) {
				objectUser = new JSONObject(jsonUser);
				getListInfo();
			}
		} catch (JSONException e) {
			LogSwitch.e(TAG, "initData", e);
		}
	}

	/** 加载列表信息 */
	private void getListInfo() {
		// Hidden during the request so it cannot be tapped twice; the image-download callback
		// shows it again if pages remain.
		tvLoadMore.setVisibility(View.GONE);

		String destStr = "http://203.0.113.10/Handler/Ashx_Orders.ashx?action=GetList";
		// Incremented before sending, so each call asks for the page after the last one requested.
		pageLabel[0]++;
		destStr += "&pageno=" + pageLabel[0];
		int pageSize = 10;
		destStr += "&pageSize=" + pageSize;
		destStr += "&mobile=" + objectUser.optString("mobile");
		destStr += "&status=1";

		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		} else {
			httpRequest.destroy();
		}

		httpRequest.doSend(destStr, new HttpResult() {

			@Override
			public void result(int type, String result) {
				if (type == HttpRequest.HTTP_DONE) {
					try {
						JSONObject jsonobject =  new JSONObject(result);
						// A "status" other than "1" means failure: the server's message is shown
						// and the list is left unchanged.
						if(!jsonobject.optString("status").equals("1")){
							ToastUtil.show(context, jsonobject.optString("message"));
							return;
						}
						// Defaults to a single page when the response has no "totalpage".
						pageLabel[1] = jsonobject.optInt("totalpage", 1);
						JSONArray jsonArray = jsonobject.optJSONArray("List");
						// A missing "List" array passes null on, and the resulting exception is
						// caught and logged here.
						getListInfo(jsonArray);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
				}
			}

		});
	}

	/** 删除订单 */
	private void deleteOrder(JSONObject object) {
		String destStr = "http://203.0.113.10/Handler/Ashx_Orders.ashx?action=Delete";
		// Uses the order's own "mobile" field rather than the stored user's.
		destStr += "&orderNo=" + object.optString("OrderNo");
		destStr += "&mobile=" + object.optString("mobile");

		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		} else {
			httpRequest.destroy();
		}

		httpRequest.doSend(destStr, new HttpResult() {

			@Override
			public void result(int type, String result) {
				if (type == HttpRequest.HTTP_DONE) {
					// Closes the detail popup on any completed response, success or not.
					wDetail.dismiss();
					try {
						JSONObject jsonobject = new JSONObject(result);
						if(jsonobject.optString("status").equals("1")){
							// Rebuilds the array without the selected entry by joining the JSON
							// text of the others, e.g. three orders with selectedList 1 become
							// "[o0,o2]"; later entries shift down one position.
							String arrayStr = "";
							for (int i = 0; i < arrayList.length(); i++) {
								if (i != selectedList) {
									if (arrayList.getJSONObject(i) != null) {
										arrayStr += (arrayStr.length() == 0 ? "" : ",") + arrayList.getJSONObject(i);
									}
								}
							}
							arrayList = new JSONArray("[" + arrayStr + "]");
							// A fresh adapter is set so the list reflects the shortened array.
							adapter = new OrderAdapter(context, arrayList);
							listView.setAdapter(adapter);
						} else {
							ToastUtil.show(context,
									jsonobject.optString("message"));
						}
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
				}
			}

		});
	}

	/** 获取列表信息 */
	private void getListInfo(JSONArray array) {
		// The first page becomes arrayList directly; later pages are spliced as text by dropping
		// the old closing ']' and the new opening '[', e.g. "[a,b]" and "[c]" give "[a,b" + "," +
		// "c]" = "[a,b,c]".
		if (arrayList == null) {
			arrayList = array;
		} else {
			String arrayA = arrayList.toString();
			arrayA = arrayA.substring(0, arrayA.lastIndexOf("]"));

			String arrayB = array.toString();
			arrayB = arrayB.substring(arrayB.indexOf("[") + 1,
					arrayB.length());

			try {
				arrayList = new JSONArray(arrayA + "," + arrayB);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "getListInfo", e);
			}
		}

		// Collects image URLs of the new page only, in order, and downloads them starting at index
		// 0.
		List<String> urlList = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			urlList.add(o.optString("imagurl"));
		}

		new HttpRequest(context).downLoadFile(urlList, 0, new HttpResult() {

			@Override
			public void result(int type, String result) {
				if (type == HttpRequest.HTTP_LOADDONE) {
					// The list is refreshed only after the page's images finish downloading, so
					// rows appear with their thumbnails.
					adapter = new OrderAdapter(context, arrayList);
					listView.setAdapter(adapter);

					// Load-more stays visible while pages remain, e.g. page 2 of 3 shows it and
					// page 3 of 3 hides it.
					if (pageLabel[0] >= pageLabel[1]) {
						tvLoadMore.setVisibility(View.GONE);
					} else {
						tvLoadMore.setVisibility(View.VISIBLE);
					}
				}
			}

		});
	}

	/** 显示商品信息 */
	private void showGoodDetail(JSONObject object) {
		// The thumbnail is read from external storage under <package>/img/, named by the part of
		// "imagurl" after its last '/', e.g. ".../a/b.jpg" gives "b.jpg".
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/";
		String url = object.optString("imagurl");
		url = url.substring(url.lastIndexOf("/") + 1, url.length());
		path += context.getPackageName() + "/img/" + url;

		File file = new File(path);
		// decodeFile returns null when the file is absent or unreadable, which leaves the
		// thumbnail empty.
		Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
		vivThum.setImageBitmap(bitmap);

		vtvName.setText(object.optString("name"));
		vtvPrice.setText(highlight("总价格:" + object.optString("price") + "￥"));
		vtvNo.setText("订单号:" + object.optString("OrderNo"));
		// The order's integer status indexes the status labels directly.
		vtvState.setText("订单状态:"+status[object.optInt("status")]);
		vtvDtlName.setText("商品名称:" + object.optString("name"));
		vtvDtlAmount.setText("商品数量:" + object.optString("num"));
		vtvDtlPostCompany.setText("快递公司:" + object.optString("TracKingName"));
		vtvDtlPostNo.setText("快递单号:" + object.optString("TracKingNo"));
		vtvDtlPostAddress.setText("邮寄地址:" + object.optString("address"));
		vtvDtlDate.setText("下单时间:" + object.optString("addtime"));
		vtvDtlPrice.setText(highlight("总价格:" + object.optString("price") + "￥"));

		// The popup is MATCH_PARENT in both directions, so it fills the screen below the anchor.
		wDetail.showAsDropDown(layoutParent);
	}

	/** 文字高亮显示 */
	private SpannableStringBuilder highlight(String str) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(str);

		int color = context.getResources().getColor(R.color.textcolor_sort_2);
		CharacterStyle span = new ForegroundColorSpan(color);

		int foregroundEndIndex = str.indexOf(":") + 1;
		spannable.setSpan(span, foregroundEndIndex, str.indexOf("￥"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	/** 是否有窗口打开 */
	public boolean getWindowState() {
		boolean isShowing = false;
		if (wDetail == null) {
			isShowing = false;
		} else {
			if (wDetail.isShowing()) {
				isShowing = true;
				wDetail.dismiss();
				vivThum.setBackgroundResource(0);
				System.gc();
			}
		}
		return isShowing;
	}

}

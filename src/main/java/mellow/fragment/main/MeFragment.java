/*
 * Builds the account page: account details, membership price rows, group contact numbers, an
 * unread-message badge and rows that open orders, messages and an about page. The shared state is
 * the stored user record in objectUser. onResume reloads it from QueryData and refreshAccountInfo
 * renders it. The logout branch of onClick clears its login flag and saves it. willLoginAccount
 * re-sends the stored credentials and merges the server's reply into it before saving. initWidget
 * must run before initData because both network callbacks write into the widgets it looks up, and
 * the host's RefreshData, when set, is told after requests finish.
 */
package mellow.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.MsgActivity;
import mellow.cyan.activity.OrderActivity;
import mellow.cyan.activity.WebActivity;
import mellow.cyan.adapter.ServiceAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.interfas.RefreshData;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedList;
import mellow.cyan.widget.GridItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener{
	private String TAG = this.getClass().getSimpleName();
	private Context context;
	private LinearLayout layoutList;
	private GridItem gridItem;
	private FixedList fixedList;
	private ServiceAdapter serviceAdapter;
	private TextView tvMsgAmount,tvAccount,tvValid,tvVideo,tvExit;
	private RefreshData refreshData;
	/**
	 * Stored user record; null until loaded, and its isLogined flag gates every logged-in branch
	 * below.
	 */
	private JSONObject objectUser;
	/**
	 * Screen height in pixels without the status bar; row heights and text sizes in initWidget are
	 * integer fractions of it.
	 */
	private int disPlayHeight;
	
	/**
	 * Keeps the context and host callback; refreshData may be null, and each use of it is
	 * null-checked.
	 */
	public MeFragment(Context context,RefreshData refreshData) {
		this.context = context;
		this.refreshData = refreshData;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		LogSwitch.v(TAG, "onCreateView", null);
		// attachToRoot is false because the fragment machinery adds the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_me,
				container, false);
		// Widgets first: initData's callbacks write to tvMsgAmount, fixedList, gridItem and the
		// account labels.
		initWidget(rootView);
		initData();
		return rootView;
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
	}

	@Override
	public void onResume(){
		LogSwitch.v(TAG, "onResume", null);
		super.onResume();
		// Reloads the stored record on every resume so the page shows what is saved now. haveToPay
		// may then re-run the login request, and refreshAccountInfo redraws from the record.
		objectUser = new QueryData(context).getUserInfo();
		haveToPay();
		refreshAccountInfo();
	}
	
	@Override
	public void onStop() {
		LogSwitch.v(TAG, "onStop", null);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.fragment_me_layout_order:
			// Orders open only for a logged-in record; otherwise a "not logged in" toast is shown.
			if (objectUser!=null&&objectUser.optBoolean("isLogined")) {
				context.startActivity(new Intent(context, OrderActivity.class));
			}else {
				ToastUtil.show(context, "未登录");
			}	
			break;

		case R.id.fragment_me_layout_msg:
			if (objectUser!=null&&objectUser.optBoolean("isLogined")) {
				// The unread badge is hidden before the message list opens.
				tvMsgAmount.setVisibility(View.GONE);
				context.startActivity(new Intent(context, MsgActivity.class));
			}else {
				ToastUtil.show(context, "未登录");
			}
			break;
		// 账号
		case R.id.fragment_me_tv_accountexit:
			// The label text is the login state: refreshAccountInfo sets it to "登录" (log in) or
			// "退出当前账号" (log out of the current account), and the branch is picked by comparing it,
			// so these strings must match those set there.
			String state = tvExit.getText().toString();
			if (state.equals("登录")) {
				startActivity(new Intent(context, LoginActivity.class));
			}else if (state.equals("退出当前账号")) {
				try {
					// Logout only flips isLogined and saves the record; the other stored account
					// fields stay in storage.
					objectUser.put("isLogined", false);
					new QueryData(context).update("User",objectUser.toString());
					if (refreshData != null)
						refreshData.state();
					refreshAccountInfo();
					tvExit.setText("登录");
					tvMsgAmount.setVisibility(View.GONE);
				} catch (JSONException e) {
					LogSwitch.e(TAG, "onClick", e);
				}
			}
			break;
			
			// 关于我们
		case R.id.fragment_me_layout_aboutus:
			// Opens the about page in WebActivity, passing the page address and title as extras.
			intent = new Intent(context, WebActivity.class);
			intent.putExtra("Address", "http://203.0.113.10/Handler/about.htm");
			intent.putExtra("Title", "关于我们");
			context.startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void initWidget(View view){
		// Element 1 of the returned pair is the height.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		// 账户
		RelativeLayout layoutAccount = (RelativeLayout) view.findViewById(R.id.fragment_me_layout_account);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) layoutAccount.getLayoutParams();
		// Each row is 1/13 of the height and each label 1/45 through integer division, e.g. 1920
		// px gives 147 px rows and 1920/15/3 = 42 px text.
		linearParams.height = disPlayHeight/13;
		layoutAccount.setLayoutParams(linearParams);
		tvAccount = (TextView) view.findViewById(R.id.fragment_me_tv_account);
		tvAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		tvExit = (TextView) view.findViewById(R.id.fragment_me_tv_accountexit);
		tvExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		tvExit.setOnClickListener(this);
		
		TextView tvValidRemind = (TextView) view.findViewById(R.id.fragment_me_tv_validdateremind);
		tvValidRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		tvValid = (TextView) view.findViewById(R.id.fragment_me_tv_validdate);
		tvValid.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		
		TextView tvVideoAmount = (TextView) view.findViewById(R.id.fragment_me_tv_vip_videoamountremind);
		tvVideoAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		tvVideo = (TextView) view.findViewById(R.id.fragment_me_tv_vip_videoamount);
		tvVideo.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		
		// 购买
		TextView tvBuyTime = (TextView) view.findViewById(R.id.fragment_me_tv_buytime);
		tvBuyTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		layoutList = (LinearLayout)view.findViewById(R.id.fragment_me_layout_list);
		fixedList = (FixedList) view.findViewById(R.id.fragment_me_list_buy);
		
		// QQ群
		TextView tvQQ = (TextView) view.findViewById(R.id.fragment_me_tv_qq);
		tvQQ.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		gridItem = (GridItem) view.findViewById(R.id.fragment_me_gv_qq);
		
		// 消息
		RelativeLayout layoutMsg = (RelativeLayout) view.findViewById(R.id.fragment_me_layout_msg);
		LinearLayout.LayoutParams linearParams1 =(LinearLayout.LayoutParams) layoutMsg.getLayoutParams();
		linearParams1.height = disPlayHeight/13;
		layoutMsg.setLayoutParams(linearParams1);
		layoutMsg.setOnClickListener(this);
		TextView tvMsg = (TextView) view.findViewById(R.id.fragment_me_tv_msg);
		tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		tvMsgAmount = (TextView) view.findViewById(R.id.fragment_me_tv_msgamount);
		// The badge text is smaller: 1920/15/4 = 32 px.
		tvMsgAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/4);
		// Stays hidden until a positive newsNum arrives from either request.
		tvMsgAmount.setVisibility(View.GONE);
		
		// 关于我们
		RelativeLayout layoutUS= (RelativeLayout) view.findViewById(R.id.fragment_me_layout_aboutus);
		LinearLayout.LayoutParams linearParams2 =(LinearLayout.LayoutParams) layoutUS.getLayoutParams();
		linearParams2.height = disPlayHeight/13;
		layoutUS.setLayoutParams(linearParams2);
		layoutUS.setOnClickListener(this);
		TextView tvUS = (TextView) view.findViewById(R.id.fragment_me_tv_aboutus);
		tvUS.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		
		// 我的订单
		RelativeLayout layoutOrder = (RelativeLayout) view.findViewById(R.id.fragment_me_layout_order);
		LinearLayout.LayoutParams linearParams3 =(LinearLayout.LayoutParams) layoutOrder.getLayoutParams();
		linearParams3.height = disPlayHeight/13;
		layoutOrder.setLayoutParams(linearParams3);
		layoutOrder.setOnClickListener(this);
		TextView tvOrder = (TextView) view.findViewById(R.id.fragment_me_tv_order);
		tvOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
	}
		
	/**
	 * Starts the config request and, for a logged-in record, the re-login request; both report
	 * through their own callbacks.
	 */
	private void initData(){
		getVipInfo();
		willLoginAccount();
	
	}

	/**
	 * 获取会员信息
	 */
	private void getVipInfo() {
		// On the first onCreateView objectUser is still null (willLoginAccount and onResume load
		// it afterwards), so this request goes without a mobile number.
		String address = "http://203.0.113.10/Handler/Ashx_Config.ashx?action=GetList";
		if (objectUser != null)
			address += "&mobile=" + objectUser.optString("mobile", "");
		else {
			tvMsgAmount.setVisibility(View.GONE);
		}
		new HttpRequest(context).doSend(address, new HttpResult() {

			@Override
			public void result(int status, String response) {
				// The host is told as soon as any reply arrives, whatever its status.
				if (refreshData != null)
					refreshData.state();
				try {
					if (status == HttpRequest.HTTP_DONE) {
						JSONObject jsonObject = new JSONObject(response);// 转换成JSON对象
						if (jsonObject.optString("status").equals("1")) {
							// Only the first entry of List is read; it carries the prices, the qq
							// field and newsNum. A missing List throws here and ends in the catch,
							// which only logs.
							if (jsonObject.optJSONArray("List").length()>0) {
								List<Map<String, String>> listMaps = new ArrayList<Map<String, String>>();// 列表数据
								// Three fixed tiers (single video, one week, one month) become
								// three row maps with keys Name, Price and detail; a tprice of 5
								// gives the name "一个视频/5￥".
								String[] price = new String[]{
										jsonObject.optJSONArray("List").optJSONObject(0).optString("tprice"),
										jsonObject.optJSONArray("List").optJSONObject(0).optString("weekPrice"),
										jsonObject.optJSONArray("List").optJSONObject(0).optString("monthsPrice")};
								String[] intro = new String[]{
										"一个视频/"+price[0]+"￥","一个星期/"+price[1]+"￥","一个月/"+price[2]+"￥"};
								String[] prices = new String[]{price[0],price[1],price[2]};
								String[] detail = new String[]{"单个视频购买","一个星期会员","一个月会员"};
								for (int i = 0; i < intro.length; i++) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("Name", intro[i]);
									map.put("Price", prices[i]);
									map.put("detail", detail[i]);
									listMaps.add(map);
								}
								serviceAdapter = new ServiceAdapter(context, listMaps, jsonObject.optJSONArray("List").optJSONObject(0));
								if (objectUser!=null) {
									// Copies the login state into the adapter; refreshAccountInfo
									// keeps it in step later.
									serviceAdapter.haveLogin = objectUser.optBoolean("isLogined");
								}
								fixedList.setAdapter(serviceAdapter);
								layoutList.setVisibility(View.VISIBLE);
								
								listMaps = new ArrayList<Map<String, String>>();// 列表数据
								// Group numbers are separated by semicolons, e.g. "111;222" gives
								// two grid cells; an empty field still yields one empty cell.
								String []qq = jsonObject.optJSONArray("List").optJSONObject(0).optString("qq").split(";");
								for (int i = 0; i < qq.length; i++) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("Name", qq[i]);
									listMaps.add(map);
								}
								SimpleAdapter arrayAdapter = new SimpleAdapter(
										context, listMaps, R.layout.item_qq,
										new String[] { "Name" },
										new int[] { R.id.item_qq_tv_title });
								gridItem.setAdapter(arrayAdapter);
								
								// A zero or missing newsNum leaves the badge as it was.
								int msgAmount = jsonObject.optJSONArray("List").optJSONObject(0).optInt("newsNum",0);
								if (msgAmount>0) {
									tvMsgAmount.setText(msgAmount+"");
									tvMsgAmount.setVisibility(View.VISIBLE);
								}
							}
						} else {
							// Any status other than "1" shows the server's message as a toast.
							ToastUtil.show(context, jsonObject.optString("message"));
						}
					}
				} catch (Exception e) {
					LogSwitch.e(TAG, "result", e);
				}
			}
		});

	}
	
	private void willLoginAccount(){
		// Loads the stored record when onResume has not yet done so, as on first creation.
		if (objectUser == null) {
			objectUser = new QueryData(context).getUserInfo();
		}
		if (objectUser!=null&&objectUser.optBoolean("isLogined")) {
			String address = "http://203.0.113.10/Handler/Ashx_User.ashx?action=Login";
			// Account and password are Uri-encoded so characters like & or spaces do not break the
			// query string.
			address += "&mobile="+Uri.encode(objectUser.optString("Account"));
			address += "&password="+Uri.encode(objectUser.optString("Pwd"));
			new HttpRequest(context).doSend(address, new HttpResult() {
				
				@Override
				public void result(int status, String response) {
				try {
					if (status == HttpRequest.HTTP_DONE) {
						// Every key of the first List entry overwrites the same key in the stored
						// record; fields such as vipTime and playerNum then feed
						// refreshAccountInfo.
						JSONArray array = new JSONObject(response).optJSONArray("List");
						JSONObject tempObject = array.optJSONObject(0);
						Iterator<String> iterator = tempObject.keys();
						while (iterator.hasNext()) {
							String string = iterator.next();
							objectUser.put(string, tempObject.opt(string));
						}
						objectUser.put("isLogined", true);
						int msgAmount = tempObject.optInt("newsNum",0);
						if (msgAmount>0&&objectUser.optBoolean("isLogined")) {
							tvMsgAmount.setText(msgAmount+"");
							tvMsgAmount.setVisibility(View.VISIBLE);
						}
						// The merged record is saved before redrawing, so the next onResume reload
						// sees the same data.
						new QueryData(context).update("User",
								objectUser.toString());
						refreshAccountInfo();
						if (refreshData != null)
							refreshData.state();
					}
				} catch (Exception e) {
					LogSwitch.e(TAG, "result", e);
				}
				}
			});
		}
	}
	
	/**
	 * When the adapter's isToPay flag is up, it is cleared first so one resume triggers one login
	 * refresh.
	 */
	private void haveToPay() {
		if (serviceAdapter != null && serviceAdapter.isToPay) {
			serviceAdapter.isToPay = false;
			willLoginAccount();
		}
	}
	
	/**
	 * Fills the account labels from the record, or blanks them when logged out, and mirrors the
	 * state into the adapter's haveLogin.
	 */
	private void refreshAccountInfo(){
		if (objectUser!=null&&objectUser.optBoolean("isLogined")) {
			tvAccount.setText(objectUser.optString("mobile"));
			tvValid.setText(objectUser.optString("vipTime"));
			tvVideo.setText(objectUser.optString("playerNum"));
			tvExit.setText("退出当前账号");
			if (serviceAdapter != null) {
				serviceAdapter.haveLogin = true;
			}
		}else {
			tvAccount.setText("");
			tvValid.setText("");
			tvVideo.setText("");
			tvExit.setText("登录");
			if (serviceAdapter != null) {
				serviceAdapter.haveLogin = false;
			}
		}
	}

	/**
	 * Swaps in a new host callback and re-runs both requests; the new callback is the one told
	 * when they finish.
	 */
	public void refreshPage(RefreshData refreshData) {
		this.refreshData = refreshData;
		initData();
	}
}

/*
 * Shows a paged product list whose pages are fetched one by one and joined into one JSON array,
 * plus a full-screen "please log in first" popup. getListInfo() asks for the next page, the
 * JSONArray overload merges the items into arrayList and downloads their images, and only then
 * builds a fresh BuyAdapter over all items. pageLabel holds the page counter and total pages and
 * decides whether the load-more label shows. The adapter gets refreshDataBuy, whose state() opens
 * the popup, plus the user record that onResume reloads. The first page is requested ten seconds
 * after the view is created unless refreshPage cancels that timer and restarts from page one.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.LoginActivity;
import mellow.cyan.adapter.BuyAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.interfas.RefreshData;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment implements View.OnClickListener{

	private View viewWindow;
	private PopupWindow window;
	/**
	 * Items from every page loaded so far; null means the next page starts a new list.
	 */
	private JSONArray arrayList;
	private TextView tvLoadMore;
	private ListView listView;
	private BuyAdapter buyAdapter;
	private RefreshData refreshData;
	/**
	 * [0] is the last page number requested, [1] the total page count from the server.
	 */
	private int[] pageLabel;
	private int disPlayHeight;
	private View view;
	private String TAG = this.getClass().getSimpleName();
	private JSONObject objectUser;
	public Context context;
	
	/**
	 * Handed to BuyAdapter; shows the login popup centred on the fragment's root view, so view and
	 * window must exist first.
	 */
	private RefreshData refreshDataBuy = new RefreshData() {
		
		@Override
		public void state() {
			window.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	};

	public ShopFragment(Context context) {
		this.context = context;
		// Both counters start at 0, so the first request asks for page 1.
		pageLabel = new int[2];
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.v(TAG, "onCreateView", null);
		view = inflater.inflate(R.layout.fragment_shop,
				container, false);
		// The popup content is inflated here so initWidget can wire its close icon and button.
		viewWindow = inflater.inflate(R.layout.layout_remind, container, false);
		initWidget(view);
		// The first page loads after 10000 ms through runnable and handler.
		handler.postDelayed(runnable, 10000);
		return view;
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
		if (buyAdapter!=null) {
			// Lets the adapter free what it holds while the page is hidden.
			buyAdapter.releaseMemory();
		}
	}
	
	@Override
	public void onResume(){
		LogSwitch.v(TAG, "onResume", null);
		super.onResume();
		refreshAccount();
	}
	
	@Override
	public void onStop() {
		LogSwitch.v(TAG, "onStop", null);
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a pending first-load runnable so it cannot run after the view is gone.
		handler.removeCallbacks(runnable);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_shop_tv_video:
			getListInfo();
			break;
		case R.id.layout_remind_iv_close:
			window.dismiss();
			break;
		case R.id.layout_remind_tv_btn:
			// Only the "好的" (OK) label opens LoginActivity; the popup closes either way.
			if (((TextView)v).getText().toString().equals("好的")) {
				startActivity(new Intent(context, LoginActivity.class));
			}
			window.dismiss();
			break;
		default:
			break;
		}
	}
	
	private void initWidget(View view) {
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		listView = (ListView) view.findViewById(R.id.fragment_shop_lv_good);
		tvLoadMore = (TextView) view.findViewById(R.id.fragment_shop_tv_video);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) tvLoadMore.getLayoutParams();
		// The load-more label is 1/15 of the screen height with text at 1/45, e.g. 128 px and 42
		// px at 1920 px.
		linearParams.height = disPlayHeight/15;
		tvLoadMore.setLayoutParams(linearParams);
		tvLoadMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		tvLoadMore.setOnClickListener(this);
		tvLoadMore.setVisibility(View.GONE);
		
		window = new PopupWindow(context);
		window.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		window.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		window.setContentView(viewWindow);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.color.black_trans);
		window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));          
		// Outside taps do not dismiss, so the close icon or the button must be used.
		window.setOutsideTouchable(false); //设置点击popup以外的区域是否关闭popup
		
		ImageView close = (ImageView) viewWindow.findViewById(R.id.layout_remind_iv_close);
		close.setOnClickListener(this);
		TextView remind = (TextView) viewWindow.findViewById(R.id.layout_remind_tv_remind);
		remind.setText("请先登录");
		remind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/2);
		TextView button = (TextView) viewWindow.findViewById(R.id.layout_remind_tv_btn);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight/15/3);
		button.setOnClickListener(this);
		button.setText("好的");
	}
		
	private void initData(){
		getListInfo();
	}
	
	/**
	 * runnable only posts an empty message, so initData runs in handleMessage.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			initData();
			super.handleMessage(msg);
		}
	};
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};
	
	private void getListInfo(){
		tvLoadMore.setVisibility(View.GONE);
		String address = "http://203.0.113.10/Handler/Ashx_Product.ashx?action=GetList";
		// Incremented before sending, so the first call sends pageno=1 with pageSize=10.
		pageLabel[0]++;
		address += "&pageno="+pageLabel[0];
		address += "&pageSize="+10;
		address += "&name=";// 搜索信息：为空值
		new HttpRequest(context).doSend(address, new HttpResult() {
			
			@Override
			public void result(int status, String response) {
				if (status == HttpRequest.HTTP_DONE) {
					JSONObject objectInfo = null;
					try {
						objectInfo = new JSONObject(response);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
					if (objectInfo!=null&&objectInfo.optString("status").equals("1")) {
						// A missing totalpage counts as 1. The early return skips the host
						// notification here because the image-download callback sends it.
						pageLabel[1] = objectInfo.optInt("totalpage",1);
						getListInfo(objectInfo.optJSONArray("List"));
						return;
					}
				}else if (status==HttpRequest.HTTP_CONNECTFAIL) {
					ToastUtil.show(context, "连接失败");
				}
				if (refreshData!=null) {
					refreshData.state();
				}
			}
		});
	}
	
	private void getListInfo(final JSONArray array){
		if (arrayList == null) {
			arrayList = array;
		}else {
			// Merges by splicing text: "[a,b" + "," + "c]" gives [a,b,c]. If parsing fails, the
			// old array is kept and the error logged.
			String oldArray = arrayList.toString();
			oldArray = oldArray.substring(0, oldArray.lastIndexOf("]"));
			String newArray = array.toString();
			newArray = newArray.substring(newArray.indexOf("[")+1, newArray.length());
			try {
				arrayList = new JSONArray(oldArray+","+newArray);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "getVideoInfo", e);
			}
		}
		List<String> address = new ArrayList<String>();
		// Image addresses come only from the new page.
		for (int i = 0; i < array.length(); i++) {
			address.add(array.optJSONObject(i).optString("imagurl"));
		}
		new HttpRequest(context).downLoadFile(address,0, new HttpResult() {
			
			@Override
			public void result(int sign, String response) {
				// The host is told on every download callback, whatever its sign.
				if (refreshData!=null) {
					refreshData.state();
				}		
				switch (sign) {				
				case HttpRequest.HTTP_LOADDONE:
					// The adapter is rebuilt over the full merged array, so the list shows every
					// page loaded so far.
					buyAdapter = new BuyAdapter(context, arrayList,refreshDataBuy);
					buyAdapter.objectUser=objectUser;
					listView.setAdapter(buyAdapter);
					
					// With totalpage 3, page 2 shows the load-more label and page 3 hides it.
					if (pageLabel[0]>=pageLabel[1]) {
						tvLoadMore.setVisibility(View.GONE);
					}else {
						tvLoadMore.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
		});
		
		
	}
	
	private void refreshAccount(){
		// Re-reads the stored user so the adapter sees the current login state.
		objectUser = new QueryData(context).getUserInfo();
		if (buyAdapter!=null) {
			buyAdapter.objectUser=objectUser;
		}
	}

	public void refreshPage(RefreshData refreshData) {
		// Cancels the delayed first load and resets the array and counters, so this request asks
		// for page 1.
		handler.removeCallbacks(runnable);
		this.refreshData = refreshData;
		arrayList = null;
		pageLabel=new int[2];
		initData();
	}
}

/*
 * Shows the logged-in user's message list, loaded ten at a time from a server. initData reads the
 * stored user and asks for the first page; each successful reply advances the page counter, shows
 * or hides the "load more" button and appends the new items to one growing JSON array. The list
 * adapter is rebuilt from that array after every load. Back key and back icon both finish the
 * screen.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mellow.cyan.adapter.MsgAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgActivity extends Activity implements View.OnClickListener {

	private int disPlayHeight;
	private TextView tvLoadMore;
	private HttpRequest		httpRequest;
	private JSONObject objectUser;
	private JSONArray arrayList;
	private List<Map<String,String>> listOders;
	private MsgAdapter adapter;
	private FixedList listView;
	/**
	 * Index 0 counts pages loaded so far, index 1 holds the total page count from the last reply.
	 */
	private int[] pageLabel = new int[2];
	
	private final String TAG = this.getClass().getSimpleName();
	private final Context context = MsgActivity.this;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate",null);
		
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		setContentView(R.layout.activity_msg);
		
		initWidget();
		initData();
	};
	
	@Override
	public void onPause(){
		LogSwitch.v(TAG, "onPause",null);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		LogSwitch.v(TAG, "onResume",null);
		super.onResume();
	}
	
	@Override
	public void onStop(){
		LogSwitch.v(TAG, "onStop",null);
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.activity_msg_iv_back:
			finish();
			break;

		case R.id.activity_msg_tv_loadmore:
			getMsgList();
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
	}
	
	private void initWidget(){
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.activity_msg_layout_title);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutTitle.getLayoutParams();
		params.height = disPlayHeight/15;
		layoutTitle.setLayoutParams(params);
		
		TextView tvTitle = (TextView) findViewById(R.id.activity_msg_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/2);
		
		ImageView ivExit = (ImageView) findViewById(R.id.activity_msg_iv_back);
		ivExit.setOnClickListener(this);
		
		listView = (FixedList) findViewById(R.id.activity_msg_lv_msg);
		
		tvLoadMore=(TextView) findViewById(R.id.activity_msg_tv_loadmore);
		tvLoadMore.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/3);
		// Hidden until a reply shows that more pages remain.
		tvLoadMore.setVisibility(View.GONE);
		tvLoadMore.setOnClickListener(this);
	}
	
	private void initData(){
		// Without a stored user no request is made and the list stays empty.
		String data = new QueryData(context).select("User");
		if(data!=null){
			try {
				objectUser = new JSONObject(data);
				getMsgList();
			} catch (JSONException exception) {
				LogSwitch.e(TAG, "onDestroy", exception);
			}
		}
	}
	
	/**
	 * 获取信息列表
	 */
	private void getMsgList(){
		String address = "http://203.0.113.10/Handler/Ashx_Message.ashx?action=GetList";
		// Asks for the page after the last loaded one, ten items per page, for the user's mobile
		// number.
		address+="&pageno="+(pageLabel[0]+1);
		int pageSize = 10;
		address+="&pageSize="+pageSize;
		address+="&mobile="+objectUser.optString("mobile");
		// One request object is reused; destroy is called on it before each new send.
		if(httpRequest==null)
			httpRequest = new HttpRequest(context);
		else
			httpRequest.destroy();
		httpRequest.doSend(address, new HttpResult() {
			@Override
			public void result(int type, String content) {
				try {
					if(type	==	HttpRequest.HTTP_DONE){
						JSONObject jsonResult = new JSONObject(content);
						// Any status other than "1" leaves the page counter unchanged, so the next
						// load asks for the same page again.
						if(jsonResult == null||!jsonResult.optString("status").equals("1"))
							return;
						
						pageLabel[0]++;
						// Example with totalpage 3: after the first reply the counter is 1 of 3
						// and load more shows; after the third it is 3 of 3 and the button hides;
						// a missing total counts as 1.
						pageLabel[1]	=	jsonResult.optInt("totalpage",1);
						if(pageLabel[0]	>=	pageLabel[1])
							tvLoadMore.setVisibility(View.GONE);
						else
							tvLoadMore.setVisibility(View.VISIBLE);
						showListView(jsonResult.optJSONArray("List"));
					}
				} catch (Exception exception) {
					LogSwitch.e(TAG, "result", exception);
				}
			}
		});
	}
	
	/**
	 * 显示信息列表
	 */
	private void showListView(JSONArray array){
		// Appends by splicing text: the old array loses its closing bracket, the new one its
		// opening bracket, and they are joined with a comma, so [a,b] plus [c] becomes [a,b,c].
		if(arrayList==null)
			arrayList=array;
		else{
			String oldArray = arrayList.toString();
			oldArray = oldArray.substring(0, oldArray.lastIndexOf("]"));
			String newArray = array.toString();
			newArray = newArray.substring(newArray.indexOf("[")+1, newArray.length());
			try {
				arrayList = new JSONArray(oldArray+","+newArray);
			} catch (JSONException exception) {
				LogSwitch.e(TAG, "showListView", exception);
			}
		}
		
		if(listOders==null)
			listOders=new ArrayList<Map<String,String>>();
		
		// A new adapter is built over the whole merged array each time, so the list shows every
		// page loaded so far.
		adapter = new MsgAdapter(context,arrayList);
		listView.setAdapter(adapter);
	}
}

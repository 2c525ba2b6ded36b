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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends Activity implements OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private final Context context = this;

	private JSONArray arrayAddress;
	private int disPlayHeight;
	private String province = "";
	private String city = "";
	private String area = "";

	private JSONObject jsonGood;
	private Spinner spProvince;
	private Spinner spCity;
	private Spinner spArea;

	private List<String> listProvice;
	private List<String> listCity;
	private List<String> listArea;
	private EditText etDetail;
	private EditText etMobile;
	private View vWindow;
	private PopupWindow window;
	private TextView tvRemind;
	private TextView tvButton;

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate", null);
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		setContentView(R.layout.activity_address);
		initWidget();
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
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
		case R.id.activity_address_iv_close:
			((Activity) context).finish();
			break;
		case R.id.activity_address_layout_city:
			province = listProvice.get(spProvince.getSelectedItemPosition());
			break;
		case R.id.activity_address_layout_area:
			city = listCity.get(spCity.getSelectedItemPosition());
			spCity.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_address, getList(0, province, city)));
			break;
		case R.id.activity_address_tv_sure:
			String strDetail = etDetail.getText().toString();
			String strMobile = etMobile.getText().toString();

			if (province.length() == 0) {
				ToastUtil.show(context, "请选择省份");
			} else if (city.length() == 0) {
				ToastUtil.show(context, "请选择城区");
			} else if (area.length() == 0) {
				ToastUtil.show(context, "请选择区域");
			} else if (strDetail.length() == 0) {
				ToastUtil.show(context, "请填写您的详细地址");
			} else if (strMobile.length() == 0) {
				ToastUtil.show(context, "请填写您的手机号码");
			} else if (strMobile.length() != 11) {
				ToastUtil.show(context, "请填写完整的手机号码");
			} else if (!strMobile.startsWith("1")) {
				ToastUtil.show(context, "请填写正确的手机号码");
			} else {
				try {
					QueryData qd = new QueryData(context);
					String strUser = qd.select("User");

					LinearLayout layout = new LinearLayout(context);
					View view = LayoutInflater.from(context).inflate(R.layout.activity_address, layout, false);
					tvRemind.setText("正在生成订单");
					tvButton.setText("请稍后");
					window.showAtLocation(view, Gravity.CENTER, 0, 0);
					toOrder(strUser, strDetail, strMobile);
				} catch (Exception e) {
					LogSwitch.e(TAG, "onClick", e);
				}
			}
			break;
		case R.id.layout_remind_iv_close:
			window.dismiss();
			break;
		case R.id.layout_remind_tv_btn:
			try {
				Intent intent = new Intent(context, PayActivity.class);
				jsonGood.put("orderID", v.getTag().toString());
				intent.putExtra("GOOD", jsonGood.toString());
				context.startActivity(intent);
				((Activity) context).finish();
				window.dismiss();
			} catch (JSONException e) {
				LogSwitch.e(TAG, "onClick", e);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void initWidget() {
		Tools tools = new Tools();
		disPlayHeight = tools.getDisplayPxWithoutStateBar(context)[1];

		ImageView ivExit = (ImageView) findViewById(R.id.activity_address_iv_close);
		ivExit.setOnClickListener(this);

		TextView tvAdressMind = (TextView) findViewById(R.id.activity_address_tv_addressmind);
		tvAdressMind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);

		RelativeLayout layoutProvice = (RelativeLayout) findViewById(R.id.activity_address_layout_province);
		layoutProvice.setOnClickListener(this);
		TextView tvProvice = (TextView) findViewById(R.id.activity_address_tv_province);
		tvProvice.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		spProvince = (Spinner) findViewById(R.id.activity_address_sp_province);
		spProvince.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_address, getList(0, null, null)));
		spProvince.setSelection(0, false);
		spProvince.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (listProvice != null && !listProvice.isEmpty()) {
					province = (String) listProvice.get(position);
					if (province.equals("请选择")) {
						province = "";
					}
					spCity.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_address, getList(1, province, city)));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spProvince.setSelection(0, false);

		RelativeLayout layoutCity = (RelativeLayout) findViewById(R.id.activity_address_layout_city);
		layoutCity.setOnClickListener(this);
		TextView tvCity = (TextView) findViewById(R.id.activity_address_tv_city);
		tvCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		spCity = (Spinner) findViewById(R.id.activity_address_sp_city);
		List<String> listDefault = new ArrayList<String>();
		listDefault.add("请选择");
		spCity.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_address, listDefault));
		spProvince.setSelection(0, false);
		spCity.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (listCity != null && !listCity.isEmpty()) {
					city = (String) listCity.get(position);
					if (city.equals("请选择")) {
						city = "";
					}
					spArea.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_address, getList(2, province,
							city)));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		RelativeLayout layoutArea = (RelativeLayout) findViewById(R.id.activity_address_layout_area);
		layoutArea.setOnClickListener(this);
		TextView tvArea = (TextView) findViewById(R.id.activity_address_tv_area);
		tvArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		spArea = (Spinner) findViewById(R.id.activity_address_sp_area);
		List<String> listAreaDefault = new ArrayList<String>();
		listAreaDefault.add("请选择");
		spArea.setAdapter(new ArrayAdapter<String>(context, R.layout.layout_address, listAreaDefault));
		spArea.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (listArea != null && !listArea.isEmpty()) {
					area = (String) listArea.get(position);
					if (area.equals("请选择")) {
						area = "";
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		etDetail = (EditText) findViewById(R.id.activity_address_et_address);
		etDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		etMobile = (EditText) findViewById(R.id.activity_address_et_mobile);
		etMobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);

		try {
			QueryData qd = new QueryData(context);
			String strUser = qd.select("User");
			if (strUser != null) {
				JSONObject objectUser = new JSONObject(strUser);
				etMobile.setText(objectUser.optString("mobile"));
			}
		} catch (JSONException e) {
			LogSwitch.e(TAG, "onResume", e);
		}

		TextView tvSure = (TextView) findViewById(R.id.activity_address_tv_sure);
		tvSure.setOnClickListener(this);
		tvSure.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		LinearLayout layout = new LinearLayout(context);
		vWindow = LayoutInflater.from(context).inflate(R.layout.layout_remind, layout, false);
		window = new PopupWindow(context);
		window.setWidth(LayoutParams.MATCH_PARENT);
		window.setHeight(LayoutParams.MATCH_PARENT);
		window.setContentView(vWindow);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.color.black_trans);
		window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		window.setOutsideTouchable(false);

		ImageView close = (ImageView) vWindow.findViewById(R.id.layout_remind_iv_close);
		close.setOnClickListener(this);
		tvRemind = (TextView) vWindow.findViewById(R.id.layout_remind_tv_remind);
		tvRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		tvButton = (TextView) vWindow.findViewById(R.id.layout_remind_tv_btn);
		tvButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		tvButton.setOnClickListener(this);
		tvButton.setEnabled(false);
	}

	private List<String> getList(int mode, String provice, String city) {
		List<String> list = new ArrayList<String>();
		if (arrayAddress == null) {
			try {
				arrayAddress = new JSONArray(addressInfo);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "getList", e);
			}
		}
		if (mode == 0) {
			for (int i = 0; i < arrayAddress.length(); i++) {
				list.add(arrayAddress.optJSONObject(i).optString("name"));
			}
			listProvice = list;
		} else if (mode == 1) {
			JSONArray arrayCity = null;
			for (int i = 0; i < arrayAddress.length(); i++) {
				if (arrayAddress.optJSONObject(i).optString("name").equals(provice)) {
					arrayCity = arrayAddress.optJSONObject(i).optJSONArray("city");
					break;
				}
			}
			for (int i = 0; i < arrayCity.length(); i++) {
				list.add(arrayCity.optJSONObject(i).optString("name"));
			}
			listCity = list;
		} else if (mode == 2) {
			JSONArray arrayCity = null;
			for (int i = 0; i < arrayAddress.length(); i++) {
				if (arrayAddress.optJSONObject(i).optString("name").equals(provice)) {
					arrayCity = arrayAddress.optJSONObject(i).optJSONArray("city");
					break;
				}
			}
			JSONArray arrayArea = null;
			for (int i = 0; i < arrayCity.length(); i++) {
				if (arrayCity.optJSONObject(i).optString("name").equals(city)) {
					arrayArea = arrayCity.optJSONObject(i).optJSONArray("area");
					break;
				}
			}
			if (arrayArea != null && arrayArea.length() > 0) {
				for (int i = 0; i < arrayArea.length(); i++) {
					list.add(arrayArea.optString(i));
				}
				listArea = list;
			} else {
				// A city without areas offers a single "other" entry
				list.add("其他");
				listArea = list;
			}
		}
		return list;
	}

	private void toOrder(String strUser, final String detail, final String mobile) throws JSONException, UnsupportedEncodingException {
		jsonGood = new JSONObject(getIntent().getStringExtra("GOOD"));
		JSONObject objectUser = new JSONObject(strUser);

		final String address = new StringBuilder("").append(province).append("省").append(city).append("市").append(area).append(detail).append("(电话:").append(mobile).append(")")
				.toString();
		String url = "http://203.0.113.10/Handler/Ashx_Product.ashx?action=Payment";
		url += "&OrderType=1";
		url += "&mobile=" + objectUser.optString("mobile");
		url += "&pid=" + jsonGood.optString("id");
		url += "&vipType=";
		url += "&num=" + jsonGood.optString("Amount");
		final float price = (float) (jsonGood.getInt("Amount") * jsonGood.getDouble("price"));
		url += "&price=" + price;
		url += "&address=" + URLEncoder.encode(address, "UTF-8");

		new HttpRequest(context).doSend(url, new HttpResult() {
			@Override
			public void result(int flag, String response) {
				if (flag == 16) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.optString("status").equals("1")) {
							tvRemind.setText("订单总额:￥" + price);
							tvButton.setText("去付款");
							tvButton.setEnabled(true);
							tvButton.setTag(jsonObject.optString("message"));
						} else {
							ToastUtil.show(context, jsonObject.optString("message"));
						}
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
				}
			}
		});
	}
}

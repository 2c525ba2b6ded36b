/*
 * Shows the order passed in as the "GOOD" JSON extra and pays it through PayService when the WX or
 * ZFB row is tapped. onCreate sets up the window and layout, then initWidget sizes the title bar
 * and texts from the screen height, parses the extra into jsonGood and computes total. toPay reads
 * both of those fields, so paying only works after initWidget has parsed the extra. If the extra
 * fails to parse, jsonGood stays null and both pay rows do nothing.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.data.UserKey;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.stub.PayService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付: 微信或支付宝
 */
public class PayActivity extends Activity implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	private final Context context = this;
	/**
	 * Parsed order. It is null until initWidget parses the extra and stays null if parsing fails;
	 * toPay checks for that.
	 */
	private JSONObject jsonGood;
	/**
	 * Order total rounded to cents; it is both shown and sent to PayService, so the user sees the
	 * amount that is charged.
	 */
	private double total;
	private TextView tvOrder;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate", null);
		// The translucent status and navigation flags exist only from KITKAT on, so older systems
		// keep opaque bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_pay);
		initWidget();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_pay_iv_back:
			finish();
			break;
		case R.id.activity_pay_layout_wx:
			// Each channel is paired with its own notify address from UserKey.
			toPay(PayService.WX, UserKey.AddressPayWX);
			break;
		case R.id.activity_pay_layout_zfb:
			toPay(PayService.ZFB, UserKey.AddressPayZFB);
			break;
		default:
			break;
		}
	}

	private void initWidget() {
		// Height without the status bar; every size below is a fraction of it. For example, 1800
		// px gives a 120 px title bar (1/15), 60 px title text (half the bar) and 40 px row and
		// order text (a third).
		int disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.activity_pay_layout_title);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle.getLayoutParams();
		linearParams.height = disPlayHeight / 15;
		layoutTitle.setLayoutParams(linearParams);

		findViewById(R.id.activity_pay_iv_back).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.activity_pay_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		findViewById(R.id.activity_pay_layout_wx).setOnClickListener(this);
		findViewById(R.id.activity_pay_layout_zfb).setOnClickListener(this);
		((TextView) findViewById(R.id.activity_pay_tv_wx)).setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		((TextView) findViewById(R.id.activity_pay_tv_zfb)).setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);

		tvOrder = (TextView) findViewById(R.id.activity_pay_tv_order);
		tvOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		try {
			jsonGood = new JSONObject(getIntent().getStringExtra("GOOD"));
			// Rounds Amount × price to cents by ×100, Math.round, /100.0. For example, Amount 3
			// and price 19.8 give 59.400000000000006 → 5940 → 59.4. A missing Amount or price
			// makes optInt return 0 or optDouble return NaN.
			total = Math.round(jsonGood.optInt("Amount") * jsonGood.optDouble("price") * 100) / 100.0;
			tvOrder.setText("商品:" + jsonGood.optString("name") + "\n" + jsonGood.optString("remark") + "\n单价:￥"
					+ jsonGood.optString("price") + " × " + jsonGood.optInt("Amount") + "\n订单号:"
					+ jsonGood.optString("orderID") + "\n订单总额:￥" + total);
		} catch (JSONException e) {
			LogSwitch.e(TAG, "initWidget", e);
		}
	}

	private void toPay(String channel, String notifyAddress) {
		// No parsed order means there is nothing to pay, so the tap is ignored.
		if (jsonGood == null) {
			return;
		}
		// The result message is both toasted and appended to the order text, so each tap adds one
		// more line under the order.
		boolean isPaid = PayService.pay(channel, jsonGood.optString("orderID"), total, notifyAddress);
		String result = isPaid ? "支付成功" : "支付未完成,订单未付款";
		ToastUtil.show(context, result);
		tvOrder.append("\n" + result);
	}
}

/*
 * Shows the purchasable service plans as list rows, each with a quantity counter and a buy button.
 * getView inflates a row, wires minus and plus buttons that keep the row's count in selectAmount
 * within 1..99, and sets up the buy button. When haveLogin is set, the buy button reads the stored
 * "User" record through QueryData and builds a Payment query on the product address. It then sends
 * that query through HttpRequest while a dialog shows. On a completed response, toPay starts
 * PayActivity with the order details when the server reports status "1".
 */
package mellow.cyan.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellow.cyan.activity.PayActivity;
import mellow.cyan.data.QueryData;
import mellow.cyan.data.UserKey;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务购买列表Adapter
 * 
 */
public class ServiceAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	/**
	 * 数据集合
	 */
	private List<Map<String, String>> list;
	/**
	 * 用于inflate控件
	 */
	private final Context context;
	/**
	 * One quantity per list entry, sized from the list in the constructor and indexed by row
	 * position, so the list must keep that size afterwards.
	 */
	private int[] selectAmount;
	/**
	 * Screen height in pixels without the status bar, from Tools. Text sizes are height / 15 / 3
	 * in integer steps, e.g. 1920 / 15 = 128, then 128 / 3 = 42 px.
	 */
	private int height;
	private JSONObject good;
	/**
	 * Shared across calls and reassigned on every getView, so it only holds the row currently
	 * being bound.
	 */
	private ViewHolder holder;
	/**
	 * AlertDialog
	 */
	private AlertDialog dialog;
	/**
	 * Set to true once PayActivity has been started from toPay.
	 */
	public boolean isToPay;
	/**
	 * Must be set by the owner before a buy tap; while false the tap only shows a login toast and
	 * sends nothing.
	 */
	public boolean haveLogin;

	/**
	 * 构造方法
	 */
	public ServiceAdapter(Context context,
			List<Map<String, String>> list,JSONObject good) {
		this.context = context;
		this.list = list;
		selectAmount = new int[list.size()];
		this.good = good;
		for (int i = 0; i < selectAmount.length; i++) {
			selectAmount[i] = 1;
		}
		int[] display = new Tools().getDisplayPxWithoutStateBar(context);
		height = display[1];
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 定义数据.(Map中的数据为String)
		final Map<String, String> item = list.get(position);
		// Inflation, sizing and listener wiring happen only for a fresh view; a recycled view gets
		// its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// context装载XML布局文件
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_service, parent, false);
			// 获取组件
			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_service_tv_name);
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
					/ 3);

			final EditText etTime = (EditText) convertView
					.findViewById(R.id.item_service_et_amount);
			holder.etTime = etTime;
			holder.etTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
					/ 3);
			convertView.findViewById(R.id.item_service_iv_amount_reduce)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The counter never goes below 1, so a decrease at 1 is ignored.
							if (selectAmount[position] > 1) {
								selectAmount[position] -= 1;
								etTime.setText(selectAmount[position] + "");
							}
						}
					});
			convertView.findViewById(R.id.item_service_iv_amount_add)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Upper bound of 99 per row.
							if (selectAmount[position] < 99) {
								selectAmount[position] += 1;
								etTime.setText(selectAmount[position] + "");
							}
						}
					});

			convertView.findViewById(R.id.item_service_tv_buy)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String address = null;
							try {
								if (!haveLogin) {
									ToastUtil.show(context, "请先登录");
									return;
								}
								// The stored "User" record is parsed as JSON, and its mobile field
								// goes into the order query.
								JSONObject user = new JSONObject(new QueryData(
										context).select("User"));
								address = UserKey.AddressProduct;
								address += "action=Payment";
								address += "&OrderType=2";
								address += "&mobile=" + user.optString("mobile");
								address += "&pid=" + good.optString("id");
								// The plan type sent is the row index plus one, so the first row
								// is type 1.
								address += "&vipType=" + (position + 1);
								address += "&num=" + etTime.getText().toString();
								// A typed amount counts as the one the field shows; an empty field keeps the counter.
								if (etTime.getText().length() > 0) {
									selectAmount[position] = Integer.parseInt(etTime.getText().toString());
								}
							} catch (JSONException e) {
								LogSwitch.e(TAG, "onClick", e);
							}
							// The unit price comes from the good object by row: position 0 uses
							// tprice, 1 weekPrice, 2 monthsPrice, and any other row keeps 0. It is
							// then multiplied by the count, e.g. weekPrice 10 with count 3 sends
							// price=30.0.
							double price = 0;
							if (position == 0) {
								price = good.optDouble("tprice");
							} else if (position == 1) {
								price = good.optDouble("weekPrice");
							} else if (position == 2) {
								price = good.optDouble("monthsPrice");
							}
							price *= selectAmount[position];
							address += "&price=" + price;
							
							dialog = new AlertDialog.Builder(context)
									.create();
							dialog.setTitle("提示");
							dialog.setMessage("正在生成订单");
							dialog.show();
							HttpRequest request = new HttpRequest(context);
							// The callback always dismisses the dialog. Only on HTTP_DONE does it
							// show a total computed from the row's own "Price" entry times the
							// count, then hand the response to toPay.
							request.doSend(address, new HttpResult() {

								@Override
								public void result(int flag, String result) {
									if (flag == HttpRequest.HTTP_DONE) {
										double single = Double
												.parseDouble(item
														.get("Price"));
										double price = single
												* selectAmount[position];
										ToastUtil.show(context, "订单总额:￥"
												+ price);
										toPay(item, position, result);
									}
									dialog.dismiss();
								}
							});
						}
					});

			// 保存控件组
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The part after the first "/" is highlighted, e.g. "VIP/月卡" highlights "月卡". With no "/",
		// indexOf gives -1, so the whole name is the target.
		String content1 = item.get("Name");
		String content2 = content1.substring(content1.indexOf("/") + 1,
				content1.length());
		holder.tvName.setText(highlight(content1, content2));
		// Rewrites the count from selectAmount on every bind, so the field shows the stored value
		// for this position.
		holder.etTime.setText(selectAmount[position] + "");

		return convertView;
	}

	/**
	 * Parses the order reply and, on status "1", treats message as the order ID. It passes a JSON
	 * string with count, unit price, detail, a fixed name and the order ID to PayActivity as
	 * "GOOD". Any other status shows the message as a toast, and any exception is only logged.
	 */
	private void toPay(Map<String, String> item, int position, String result) {
		try {
			JSONObject object = new JSONObject(result);
			if (object.has("status")
					&& object.optString("status").equals("1")) {
				Intent intent = new Intent(context, PayActivity.class);
				String orderID = object.optString("message");

				JSONObject good = new JSONObject();
				good.put("Amount", selectAmount[position]);
				good.put("price", item.get("Price"));
				good.put("remark", item.get("detail"));
				good.put("name", "服务购买[千变APP]");
				good.put("orderID", orderID);
				intent.putExtra("GOOD", good.toString());
				context.startActivity(intent);
				isToPay = true;
			} else {
				ToastUtil.show(context, object.optString("message"));
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "result", e);
		}
	}

	private SpannableStringBuilder highlight(String text, String target) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		CharacterStyle span = null;
		// The target is compiled as a regular expression as-is, so regex metacharacters in a plan
		// name act as pattern syntax rather than literal text.
		Pattern pattern = Pattern.compile(target);
		Matcher matcher = pattern.matcher(text);
		int color = context.getResources().getColor(R.color.textcolor_highlight); // 这里根据项目需求设置你需要的高亮颜色
		while (matcher.find()) {
			// A fresh span is created per match because one span object can be attached at only
			// one range.
			span = new ForegroundColorSpan(color);// 需要重复！
			spannable.setSpan(span, matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * 控件集合
	 */
	final class ViewHolder {
		private TextView tvName;
		private EditText etTime;
	}

}

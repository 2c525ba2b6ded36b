/*
 * Lists products from a JSON array as rows with a thumbnail, name, price, an editable quantity
 * with minus and plus buttons, an intro and a buy button. Thumbnails are all read from external
 * storage when the adapter is built; quantities live in an int array indexed by row position,
 * which the buttons change and getView writes back into the field. Tapping buy reads the stored
 * user info: without a logged-in user it calls back through RefreshData, otherwise it writes the
 * typed quantity into the product's JSON and starts AddressActivity with it. releaseMemory clears
 * the thumbnail backgrounds recorded during inflation.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.AddressActivity;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.RefreshData;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;
import mellow.cyan.tools.VideoTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyAdapter extends BaseAdapter {
	private JSONArray array;
	private LayoutInflater layoutInflater;
	private List<Drawable> listDrawable;
	private final Context context;
	private ImageView[] ivsLogo;
	private LinearLayout.LayoutParams linearParams;
	private int width, height;
	/**
	 * Reloaded on every buy tap, so it holds the user info read at the latest tap.
	 */
	public JSONObject objectUser;
	private final String TAG;
	private RefreshData refreshData;
	private final int[] displaySize;

	public BuyAdapter(Context context, JSONArray array, RefreshData refreshData) {
		this.refreshData = refreshData;
		TAG = this.getClass().getSimpleName();
		this.context = context;
		displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		// Decode size for the thumbnails: full width by 10/16 of it, dividing first, so 1080 gives
		// 670.
		displaySize[1] = displaySize[0] / 16 * 10;
		this.array = array;
		ivsLogo = new ImageView[array.length()];
		listDrawable = getLocalImage(array);
		layoutInflater = LayoutInflater.from(context);
		int[] p = new Tools().getDisplayPxWithoutStateBar(context);
		width = p[0];
		height = p[1];
		// One quantity per product, starting at 1; it survives row recycling because it is keyed
		// by position, not by view.
		amount = new int[array.length()];
		for (int i = 0; i < amount.length; i++) {
			amount[i] = 1;
		}
	}

	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		return array.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int[] amount;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject object = array.optJSONObject(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_shop, parent,
					false);
			holder.ivThum = (ImageView) convertView
					.findViewById(R.id.item_shop_iv_logo);
			// Filled only when a row is inflated, so a position that is only ever bound into a
			// recycled row keeps a null slot.
			ivsLogo[position] = holder.ivThum;
			linearParams = (LinearLayout.LayoutParams) holder.ivThum.getLayoutParams();
			// The thumbnail is 4/9 of the width less 20 px, at 16:10, all in integer steps: width
			// 1080 gives 1060/9 = 117, times 4 = 468, and 468/16 = 29, times 10 = 290 high.
			linearParams.width = (width - 20) / 9 * 4;
			linearParams.height = (width - 20) / 9 * 4 / 16 * 10;
			holder.ivThum.setLayoutParams(linearParams);

			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_shop_tv_name);
			// Text sizes are in pixels from the screen height: 1800 px gives 1800/15/3 = 40 px
			// here, and 1800/15/2 = 60 px for the quantity field.
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
					/ 3);

			holder.tvPrice = (TextView) convertView
					.findViewById(R.id.item_shop_tv_price);
			holder.tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
					/ 3);

			holder.etAmount = (EditText) convertView
					.findViewById(R.id.item_shop_et_amount);
			holder.etAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15 / 2);

			holder.ivReduce = (ImageView) convertView
					.findViewById(R.id.item_shop_iv_amount_reduce);
			holder.ivAdd = (ImageView) convertView
					.findViewById(R.id.item_shop_iv_amount_add);
			holder.tvIntro = (TextView) convertView
					.findViewById(R.id.item_shop_tv_intro);
			holder.tvIntro.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
					/ 3);

			holder.tvBuy = (TextView) convertView
					.findViewById(R.id.item_shop_tv_buy);
			holder.tvBuy.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 15
					/ 3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listeners are set on every draw: a recycled row acts on the product it shows now.
		final EditText etAmount = holder.etAmount;
		holder.ivReduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Single taps keep the quantity between 1 and 99.
				if (amount[position] > 1) {
					amount[position]--;
					etAmount.setText(amount[position] + "");
				}
			}
		});
		holder.ivReduce.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press takes off 10 only above 10, so 15 becomes 5 but 10 stays 10; it
				// returns true so no click follows.
				if (amount[position] > 10) {
					amount[position] = amount[position] - 10;
					etAmount.setText(amount[position] + "");
				}
				return true;
			}
		});

		holder.ivAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (amount[position] < 99) {
					amount[position]++;
					etAmount.setText(amount[position] + "");
				}
			}
		});
		holder.ivAdd.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Adds 10 only below 90: 85 becomes 95 while 95 stays, so the cap of 99 holds.
				if (amount[position] < 90) {
					amount[position] = amount[position] + 10;
					etAmount.setText(amount[position] + "");
				}
				return true;
			}
		});

		holder.tvBuy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				objectUser = new QueryData(context).getUserInfo();
				// A missing user record counts as not logged in, and the host is told through the
				// RefreshData callback.
				if(objectUser== null || !objectUser.optBoolean("isLogined")){
					refreshData.state();
				}else{
					try {
						Intent intent = new Intent(context, AddressActivity.class);
						// object is the array entry itself, so "Amount" is also written into
						// the adapter's data.
						// The amount sent is the field's text rather than amount[], so
						// hand-typed input is passed on as is.
						object.put("Amount", etAmount.getText().toString());
						intent.putExtra("GOOD", object.toString());
						context.startActivity(intent);
					} catch (JSONException e) {
						// A failed put is logged and no activity is started.
						LogSwitch.e(TAG, "onClick", e);
					}
				}
			}
		});

		// listDrawable is empty when storage is not mounted, yet getCount still reports
		// array.length(); the rows then show no thumbnail.
		holder.ivThum.setImageDrawable(position < listDrawable.size()
				? listDrawable.get(position) : null);
		holder.tvName.setText("商品名:" + object.optString("name"));
		holder.tvPrice.setText(highlight("价格:￥" + object.optString("price")));
		// Restores this position's quantity, overwriting whatever a recycled row showed before.
		holder.etAmount.setText(amount[position] + "");
		holder.tvIntro.setText("简介:" + object.optString("remark"));

		return convertView;
	}

	private List<Drawable> getLocalImage(JSONArray array) {
		List<Drawable> list = new ArrayList<Drawable>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			Resources r = context.getResources();
			VideoTools vTools = new VideoTools();
			for (int i = 0; i < array.length(); i++) {
				// The key here is "imagurl". The name after the last slash (if any) is kept, giving
				// <sdcard>/<package>/img/<name>.
				String path = array.optJSONObject(i).optString("imagurl");
				path = path.substring(path.lastIndexOf("/") + 1, path.length());
				path = sdcard + "/" + context.getPackageName() + "/img/" + path;
				File file = new File(path);

				Drawable drawable = null;
				if (file.isFile() && file.length() > 0) {
					// Decoded against displaySize with 20 as the last argument, where the pager
					// adapters pass 50.
					Bitmap bitmap = vTools.compressBitmap(path, displaySize, 20);
					drawable = new BitmapDrawable(r, bitmap);
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(r,
							R.drawable.ic_loadfail);
					drawable = new BitmapDrawable(r, bitmap);
				}
				list.add(drawable);
			}
		}
		return list;
	}

	private class ViewHolder {
		private ImageView ivThum;
		private TextView tvName;
		private TextView tvPrice;
		private EditText etAmount;
		private ImageView ivReduce;
		private ImageView ivAdd;
		private TextView tvIntro;
		private TextView tvBuy;
	}

	/**
	 * Colors everything after the first colon: for "价格:￥12" the colon is at index 2, so the span
	 * runs from 3 to the end and covers "￥12". Without a colon indexOf gives -1, start becomes 0
	 * and the whole string is colored.
	 */
	private SpannableStringBuilder highlight(String string) {
		SpannableStringBuilder builder = new SpannableStringBuilder(string);
		int color = context.getResources().getColor(R.color.textcolor_sort_2);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		int start = string.indexOf(":") + 1;
		builder.setSpan(colorSpan, start, string.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * Clears the background of each thumbnail recorded in ivsLogo, skipping null slots, then
	 * requests a garbage collection.
	 */
	public void releaseMemory() {
		for (int i = 0; i < ivsLogo.length; i++) {
			if (ivsLogo[i] != null) {
				ivsLogo[i].setBackgroundResource(0);
			}
		}
		System.gc();
	}
}

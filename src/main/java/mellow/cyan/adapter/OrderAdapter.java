/*
 * Lists orders, each with a cover image, name, highlighted total price, order number and status
 * label. The constructor first loads all cover drawables from files in the app's img folder on
 * external storage, named by the last segment of each entry's "imagurl", and stores them in array
 * order. getView then picks one per position and fills the text through highlight and the status
 * table. Inflated covers are kept in ivsLogo, so releaseMemory can clear their backgrounds and
 * request a garbage collection.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.tools.Tools;
import mellow.cyan.tools.VideoTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单Adapter
 */
public class OrderAdapter extends BaseAdapter {

	/********** View ************/
	// Context
	private final Context context;
	// LV填充器
	private LayoutInflater layoutInflater;
	// 线性布局
	private LinearLayout.LayoutParams linearParams;

	/********** Data ************/
	// 部分数值
	private int width, height;
	// 服务端返回的JSONArray
	private JSONArray array;
	// 存放LV封面图标的数组
	private ImageView[] ivsLogo;
	// 显示图标集合
	private List<Drawable> listDrawable;
	// 订单状态
	private String[] status;

	/********** 屏幕尺寸 ************/
	private final int[] displaySize;

	/**
	 * 构造函数，进行相应的初始化
	 * 
	 * @param context
	 *            上下文
	 * @param array
	 *            服务器返回的JSONArray
	 */
	public OrderAdapter(Context context, JSONArray array) {
		this.context = context;
		displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		// The height becomes a 16:10 height taken from the width, so 1080 gives 67 × 10 = 670.
		// This pair is the size passed to compressBitmap.
		displaySize[1] = (displaySize[0] / 16) * 10;

		this.array = array;
		// 初始化数组，把imageview放置进去，便于后续回收
		ivsLogo = new ImageView[array.length()];
		// This runs after context and displaySize are set, because the loader reads both.
		listDrawable = getLocalImage(array);
		layoutInflater = LayoutInflater.from(context);
		// 屏幕宽高
		int[] displayPx = new Tools().getDisplayPxWithoutStateBar(context);
		width = displayPx[0];
		height = displayPx[1];

		// Indexed by the order's "status". Values 1 to 3 pick the three labels. Value 0, which
		// optInt also returns when the field is missing, shows an empty label.
		status = new String[] { "", "未付款", "已付款", "已发货" };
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject json = array.optJSONObject(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_order, parent,
					false);
			holder.ivThum = (ImageView) convertView
					.findViewById(R.id.item_order_iv_logo);
			ivsLogo[position] = holder.ivThum;
			// Reuses the cover's existing params through a cast, so the item layout must place the
			// cover inside a LinearLayout. The cover becomes four ninths of the screen width at
			// 16:10, so 1080 gives 480×300.
			linearParams = (LinearLayout.LayoutParams) holder.ivThum
					.getLayoutParams();
			linearParams.width = width / 9 * 4;
			linearParams.height = ((width / 9 * 4) / 16) * 10;
			holder.ivThum.setLayoutParams(linearParams);

			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_order_tv_name);
			// Name text is half of a fifteenth of the height, and the other texts are a third of
			// it. A height of 1800 px gives 60 px and 40 px.
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 15) / 2);

			holder.tvPrice = (TextView) convertView
					.findViewById(R.id.item_order_tv_price);
			holder.tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 15) / 3);

			holder.tvNo = (TextView) convertView
					.findViewById(R.id.item_order_tv_no);
			holder.tvNo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 15) / 3);

			holder.tvState = (TextView) convertView
					.findViewById(R.id.item_order_tv_state);
			holder.tvState.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 15) / 3);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Drawables were built in array order, so position indexes both lists alike. The list is
		// empty when storage is not mounted; the rows then show no cover.
		holder.ivThum.setImageDrawable(position < listDrawable.size()
				? listDrawable.get(position) : null);
		holder.tvName.setText(json.optString("name"));
		
		// highlight colours only the figure between the colon and the currency sign.
		holder.tvPrice
				.setText(highlight("总价格:" + json.optString("price") + "￥"));
		holder.tvNo.setText("订单编号:" + json.optString("OrderNo"));
		holder.tvState
				.setText("订单状态:" + status[json.optInt("status")]);

		return convertView;
	}

	/**
	 * 获取说明图显示图
	 * 
	 * @param array
	 *            服务器返回的JSONArray
	 * @return 返回 List<Drawable>
	 */
	private List<Drawable> getLocalImage(final JSONArray array) {
		List<Drawable> listDrawable = new ArrayList<Drawable>();

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			final String cachePath = Environment.getExternalStorageDirectory()
					.getPath();
			Resources res = context.getResources();
			Drawable drawable;
			Bitmap bitmap;
			VideoTools videoTools = new VideoTools();
			for (int i = 0; i < array.length(); i++) {
				String fileName = array.optJSONObject(i).optString("imagurl");
				// Keeps only the text after the last slash, so "x/y/c.png" becomes "c.png".
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1,
						fileName.length());
				String imagePath = cachePath + "/"
						+ context.getPackageName() + "/img/" + fileName;
				final File imageFile = new File(imagePath);
				// A zero-length file, or the folder itself (no name), counts as missing and falls
				// back to ic_loadfail.
				if (imageFile.isFile() && imageFile.length() > 0) {
					bitmap = videoTools.compressBitmap(imagePath, displaySize,
							20);
					drawable = new BitmapDrawable(res, bitmap);
				} else {
					drawable = new BitmapDrawable(res, BitmapFactory
							.decodeResource(res, R.drawable.ic_loadfail));
				}
				// Adding at index i keeps entry i's drawable at position i, matching the getView
				// position.
				listDrawable.add(i, drawable);
			}

			return listDrawable;
		}
		return listDrawable;
	}

	/**
	 * 字体部分着色
	 * 
	 * @param text
	 *            需要着色的字符串
	 * @return 返回SpannableStringBuilder
	 */
	private SpannableStringBuilder highlight(String text) {
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(text); // 用于改变模板中需要特殊显示的文本信息
		int textColor = context.getResources().getColor(
				R.color.textcolor_sort_2);
		// 上色处理
		CharacterStyle fgcSpan = new ForegroundColorSpan(textColor);
		// Both markers come from the string built in getView. With price "99.00" the colon is at
		// index 3 and the sign at index 9, so the span covers indexes 4 to 9, exactly "99.00".
		int start = text.indexOf(":");
		int end = text.indexOf("￥");
		// 给冒号与￥之间的价格着色
		ssbuilder.setSpan(fgcSpan, start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssbuilder;
	}

	/**
	 * 回收内存
	 */
	public void releaseMemory() {

		// Null slots belong to rows that were never inflated and are skipped.
		for (int i = 0; i < ivsLogo.length; i++) {
			if (ivsLogo[i] != null) {
				// 隐藏图片
				ivsLogo[i].setBackgroundResource(0);
			}
		}
		System.gc();// 强制回收
	}

	private class ViewHolder {
		private ImageView ivThum;
		private TextView tvName, tvPrice, tvNo, tvState;
	}
}

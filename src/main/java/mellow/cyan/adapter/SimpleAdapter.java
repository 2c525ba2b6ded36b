/*
 * Shows search results as list rows built from one JSON object. Its "List" array supplies the rows
 * and its "Key" string is the text to color in each title. Each row gets a thumbnail loaded
 * through VideoTools.getLocalImage from the entry's "imgeurl", falling back to a load-fail image.
 * The title is the entry's "vname" with every literal occurrence of the key colored. Row element
 * sizes are all derived from the screen width measured once in the constructor.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellow.cyan.tools.Tools;
import mellow.cyan.tools.VideoTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索结果列表Adapter
 * 
 */
public class SimpleAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();
	/**
	 * 用于inflate控件
	 */
	private final Context context;
	/**
	 * The result rows; never null, since a missing "List" becomes an empty array and getCount
	 * returns 0.
	 */
	private JSONArray array;
	/**
	 * Shared and reassigned on every getView, holding only the row being bound.
	 */
	private ViewHolder holder;
	private RelativeLayout.LayoutParams relativeParams = null;
	/**
	 * 屏幕宽度(像素)
	 */
	private int displayWidth;
	/**
	 * The search text to color; optString yields an empty string when "Key" is absent.
	 */
	private String highLight;

	/**
	 * 构造方法
	 */
	public SimpleAdapter(Context context, JSONObject data) {
		this.context = context;
		JSONArray list = data.optJSONArray("List");
		if (list == null) {
			this.array = new JSONArray();
		} else {
			this.array = list;
		}
		String key = data.optString("Key");
		if (key == null) {
			this.highLight = "";
		} else {
			this.highLight = key;
		}
		int[] display = new Tools().getDisplayPxWithoutStateBar(context);
		displayWidth = display[0];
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
		JSONObject object = array.optJSONObject(position);
		VideoTools vt = new VideoTools();
		if (convertView == null) {
			holder = new ViewHolder();
			// context装载XML布局文件
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_search, parent, false);
			// 获取组件
			holder.ivThum = (ImageView) convertView
					.findViewById(R.id.item_search_iv_thum);
			relativeParams = (RelativeLayout.LayoutParams) holder.ivThum
					.getLayoutParams();
			// Thumbnail width is 3/7 of the screen width and height is 10/16 of that, in integer
			// steps, e.g. 1080 / 7 = 154, 154 * 3 = 462, 462 / 16 = 28, 28 * 10 = 280.
			relativeParams.width = displayWidth / 7 * 3;
			relativeParams.height = displayWidth / 7 * 3 / 16 * 10;
			holder.ivThum.setLayoutParams(relativeParams);

			holder.ivRemind = (ImageView) convertView
					.findViewById(R.id.item_search_iv_remind);
			relativeParams = (RelativeLayout.LayoutParams) holder.ivRemind
					.getLayoutParams();
			// The remind icon is one third of the thumbnail height, e.g. 280 / 3 = 93 px.
			relativeParams.height = displayWidth / 7 * 3 / 16 * 10 / 3;
			holder.ivRemind.setLayoutParams(relativeParams);

			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_search_tv_title);
			// Title text size is one fifth of the thumbnail height, e.g. 280 / 5 = 56 px.
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayWidth
					/ 7 * 3 / 16 * 10 / 5);

			// 保存控件组
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 添加数据
		// 获取图片
		Drawable pic = vt.getLocalImage(context, object.optString("imgeurl"));
		// The image is looked up on every bind, so a recycled row never keeps the previous row's
		// picture.
		if (pic != null) {
			holder.ivThum.setImageDrawable(pic);
		} else {
			holder.ivThum.setImageResource(R.drawable.ic_loadfail);
		}

		holder.tvTitle.setText(highlight(object.optString("vname"), highLight));
		return convertView;
	}

	private SpannableStringBuilder highlight(String text, String target) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
		CharacterStyle span = null;
		// Pattern.quote makes the key match literally. An empty key matches only zero-length
		// positions, so nothing gets colored.
		Pattern pattern = Pattern.compile(Pattern.quote(target));
		Matcher matcher = pattern.matcher(text);
		int color = context.getResources().getColor(R.color.textcolor_highlight); // 这里根据项目需求设置你需要的高亮颜色
		while (matcher.find()) {
			// A new span per match, since one span instance can be attached to only one range.
			span = new ForegroundColorSpan(color);// 需要重复！
			spannable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * 控件集合
	 */
	final class ViewHolder {
		private ImageView ivThum;
		private ImageView ivRemind;
		private TextView tvTitle;
	}

}

/*
 * Binds a JSON array of ranked hot-search entries to fixed-size grid cells, each a TextView
 * showing the entry's "no" rank followed by its "vname". The constructor reads four text colours
 * and the screen size once. getView sizes each newly inflated cell from that size, reuses recycled
 * cells through the holder kept in the view tag, and colours the text by rank.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热搜Adapter
 */
public class HotAdapter extends BaseAdapter {

	/********** View ************/
	// ListView填充器
	private LayoutInflater layoutInflater;
	// 字体颜色
	private int[] colors;
	/**
	 * Reassigned on every getView call, so it only ever holds the holder of the row being drawn.
	 */
	private ViewHolder holder;

	/********** Data ************/
	// 服务端返回的JSONArray
	private JSONArray array;
	/********** 屏幕宽高 ************/
	private int width;
	private int height;

	public HotAdapter(Context context, JSONArray array) {
		this.array = array;
		colors = new int[4];
		colors[0] = context.getResources()
				.getColor(R.color.textcolor_sort_1);
		colors[1] = context.getResources()
				.getColor(R.color.textcolor_sort_2);
		colors[2] = context.getResources()
				.getColor(R.color.textcolor_sort_3);
		colors[3] = context.getResources()
				.getColor(R.color.textcolor_sort_4);
		layoutInflater = LayoutInflater.from(context);
		int[] displayPx = new Tools().getDisplayPxWithoutStateBar(context);
		width = displayPx[0];
		height = displayPx[1];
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_hot, parent,
					false);
			// A cell is half the screen width by a twelfth of its height, with text a third of the
			// cell height. A 1080×1800 area gives 540×150 cells and 50 px text. Only new cells are
			// sized here; recycled cells keep the params they already have.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, 0);
			lp.width = width / 2;
			lp.height = height / 12;
			convertView.setLayoutParams(lp);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_hot_tv_title);
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 12)/3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int index = json.optInt("no");
		String text = index + "、" + json.optString("vname");
		holder.tvTitle.setText(text);
		// Rank 1 takes colors[0], rank 2 colors[1] and rank 3 colors[2]; rank 4 and above all
		// share colors[3].
		if (index < 4) {
			holder.tvTitle.setTextColor(colors[index - 1]);
		} else {
			holder.tvTitle.setTextColor(colors[3]);
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView tvTitle;
	}
}

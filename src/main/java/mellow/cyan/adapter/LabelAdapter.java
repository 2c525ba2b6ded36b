/*
 * Binds a JSON array of labels to small grid cells, each a TextView showing the entry's "pname".
 * Cell and text sizes come from the screen size read once in the constructor, and recycled cells
 * are reused through the holder stored in the view tag.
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
 * 标签Adapter
 */
public class LabelAdapter extends BaseAdapter {
	
	/********** View ************/
	//ListView填充器
	private LayoutInflater layoutInflater;
	private ViewHolder holder;
	
	/********** Data ************/
	//部分数值
	private int width, height;
	//服务端返回的JSONArray
	private JSONArray array;
	
	public LabelAdapter(Context context, JSONArray array) {
		this.array = array;
		layoutInflater = LayoutInflater.from(context);
		// 屏幕宽高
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
			convertView = layoutInflater.inflate(R.layout.item_label, parent, false);
			// A cell is a fifth of the screen width by a fifteenth of its height, with text a
			// third of that height. A 1080×1800 area gives 216×120 cells and 40 px text.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0,0);
			lp.width = width/5;
			lp.height = height/15;
			convertView.setLayoutParams(lp);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.item_label_tv_label);
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height/15)/3);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// This runs for new and recycled cells alike, so each reused cell shows the name of the
		// entry it now holds.
		holder.tvTitle.setText(json.optString("pname"));
		return convertView;
	}
	
	private class ViewHolder{
		private TextView tvTitle;
	}
}

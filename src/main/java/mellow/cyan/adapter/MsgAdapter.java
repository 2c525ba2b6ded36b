/*
 * Lists server notices. Each row shows a fixed title, the notice's "content" and "addtime", and a
 * reminder mark driven by its "status". Text sizes come from the screen height read in the
 * constructor, and each new row gets a click listener that hides its mark. The holder is a local
 * variable here, fetched from the tag when a row is recycled.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知Adapter
 */
public class MsgAdapter extends BaseAdapter {

	/********** View ************/
	// ListView填充器
	private LayoutInflater layoutInflater;

	/********** Data ************/
	// 数据数组
	private JSONArray array;
	// 部分数值
	private int height;

	public MsgAdapter(Context context, JSONArray array) {
		this.array = array;
		layoutInflater = LayoutInflater.from(context);
		// 屏幕宽高
		int[] displayPx = new Tools().getDisplayPxWithoutStateBar(context);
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
		ViewHolder holder;

		if (null == convertView) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_msg, parent,
					false);

			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_msg_tv_title);
			// Title text is half of a twentieth of the height, while content and date are a third
			// of a fifteenth. A height of 1800 px gives 45 px and 40 px.
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 20) / 2);
			
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.item_msg_tv_content);
			holder.tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 15) / 3);
			
			holder.tvDate = (TextView) convertView
					.findViewById(R.id.item_msg_tv_date);
			holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(height / 15) / 3);
			
			
			holder.ivRemind = (ImageView) convertView
					.findViewById(R.id.item_msg_iv_remind);
			//当条目被点击的时候，隐藏消息提示
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageView iv = (ImageView) v.findViewById(R.id.item_msg_iv_remind);
					iv.setVisibility(View.INVISIBLE);
				}
			});
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every draw, so a recycled row shows this notice's mark. A status of "1" shows the
		// reminder mark. A status of "2" hides it with INVISIBLE, which keeps its space in the
		// layout. Any other value leaves the row's visibility as it was.
		String isRead = json.optString("status");
		if(isRead.equals("1")){
			holder.ivRemind.setVisibility(View.VISIBLE);
		}else if(isRead.equals("2")){
			holder.ivRemind.setVisibility(View.INVISIBLE);
		}
		// Every row has the same title; only the content and date vary.
		holder.tvTitle.setText("来自千变的通知");
		holder.tvContent.setText(json.optString("content"));
		holder.tvDate.setText(json.optString("addtime"));
		return convertView;
	}

	private class ViewHolder {
		private TextView tvTitle, tvContent, tvDate;
		private ImageView ivRemind;
	}
}

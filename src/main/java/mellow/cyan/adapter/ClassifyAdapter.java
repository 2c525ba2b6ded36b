/*
 * Shows categories in a two-column grid, each cell holding a picture and the "vname" title. Every
 * picture is decoded at full size from the app's img folder on external storage when the adapter
 * is created, and getView only binds the prepared drawable and title to a recycled or newly
 * inflated cell.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassifyAdapter extends BaseAdapter {
	/**
	 * Kept as a field but reassigned on every getView call, so it only ever refers to the row
	 * being bound.
	 */
	private ViewHolder holder;
	private JSONArray array;
	private LayoutInflater layoutInflater;
	private List<Drawable> listDrawable;
	private Context context;
	private int width;

	public ClassifyAdapter(Context context, JSONArray array) {
		this.context = context;
		this.array = array;
		listDrawable = getLocalImage(array);
		layoutInflater = LayoutInflater.from(context);
		int[] p = new Tools().getDisplayPxWithoutStateBar(context);
		width = p[0];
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
		AbsListView.LayoutParams params;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_vip, parent,
					false);

			params = new AbsListView.LayoutParams(0, 0);
			// Half the width less 15 px of gaps, at 16:10: 1080 gives 1065/2 = 532 wide, then
			// 532/16 = 33, times 10 = 330 high, and a title of 330/8 = 41 px.
			params.width = (width - 5 * 3) / 2;
			params.height = (width - 5 * 3) / 2 / 16 * 10;
			convertView.setLayoutParams(params);

			holder.ivThum = (ImageView) convertView
					.findViewById(R.id.item_vip_iv_thum);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_vip_tv_title);
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					params.height / 8);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The list is empty when storage is not mounted; the rows then show no image.
		holder.ivThum.setImageDrawable(position < listDrawable.size()
				? listDrawable.get(position) : null);
		holder.tvTitle.setText(object.optString("vname"));

		return convertView;
	}

	private List<Drawable> getLocalImage(JSONArray array) {
		List<Drawable> list = new ArrayList<Drawable>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			Resources r = context.getResources();
			for (int i = 0; i < array.length(); i++) {
				// The name after the last slash (if any) is kept, giving <sdcard>/<package>/img/<name>.
				// Each entry must be an object.
				String path = array.optJSONObject(i).optString("imgeurl");
				path = path.substring(path.lastIndexOf("/") + 1, path.length());
				path = sdcard + "/" + context.getPackageName() + "/img/" + path;
				File file = new File(path);

				Drawable drawable = null;
				if (file.isFile() && file.length() > 0) {
					// Decoded at the file's own size with no scaling, where the other adapters
					// here go through compressBitmap.
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					drawable = new BitmapDrawable(r, bitmap);
				} else {
					// A missing or empty file gets the load-fail icon, so the list keeps one
					// drawable per entry and positions line up with the array.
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
		private TextView tvTitle;
	}
}

/*
 * Lays out the same two-column grid as the category adapter, with "vname" titles over pictures
 * from the app's img folder, but the pictures are decoded through compressBitmap against a 16:10
 * screen-width size. Drawables are all prepared in the constructor; getView sizes newly inflated
 * cells, records their image views in ivsLogo and binds drawable and title by position.
 * releaseMemory then clears the backgrounds of those recorded views.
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
import mellow.cyan.tools.VideoTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdapter extends BaseAdapter {
	private ViewHolder holder;
	private JSONArray array;
	private LayoutInflater layoutInflater;
	private List<Drawable> listDrawable;
	private final Context context;
	private int width;
	private final int[] displaySize;

	public GridAdapter(Context context, JSONArray array) {
		this.context = context;
		displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		// Height becomes 10/16 of the width, dividing first: 720 gives 45, times 10 = 450.
		displaySize[1] = displaySize[0] / 16 * 10;
		this.array = array;
		listDrawable = getLocalImage(array);
		layoutInflater = LayoutInflater.from(context);
		int[] p = new Tools().getDisplayPxWithoutStateBar(context);
		width = p[0];
		// getView is the only writer, and only for rows it inflates, so slots for positions never
		// inflated stay null.
		ivsLogo = new ImageView[array.length()];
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
	private ImageView[] ivsLogo;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JSONObject object = array.optJSONObject(position);
		AbsListView.LayoutParams params;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_vip, parent,
					false);

			params = new AbsListView.LayoutParams(0, 0);
			// The cell is half the width less 15 px, at 16:10: 720 gives 705/2 = 352 wide, 352/16
			// = 22, times 10 = 220 high, and a title of 220/8 = 27 px.
			params.width = (width - 5 * 3) / 2;
			params.height = (width - 5 * 3) / 2 / 16 * 10;
			convertView.setLayoutParams(params);

			holder.ivThum = (ImageView) convertView
					.findViewById(R.id.item_vip_iv_thum);
			// A recycled row keeps the slot of the position it was inflated for; later positions
			// bound into it are not recorded.
			ivsLogo[position] = holder.ivThum;
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_vip_tv_title);
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					params.height / 8);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.ivThum.setImageDrawable(position < listDrawable.size()
				? listDrawable.get(position) : null);
		holder.tvTitle.setText(object.optString("vname"));

		return convertView;
	}

	private List<Drawable> getLocalImage(JSONArray array) {
		List<Drawable> list = new ArrayList<Drawable>();
		// If storage is not mounted, the list stays empty while getCount still reports
		// array.length(); getView then shows no thumbnail.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			Resources r = context.getResources();
			VideoTools vTools = new VideoTools();
			for (int i = 0; i < array.length(); i++) {
				String path = array.optJSONObject(i).optString("imgeurl");
				// The name after the last slash (if any) is kept, giving <sdcard>/<package>/img/<name>.
				path = path.substring(path.lastIndexOf("/") + 1, path.length());
				path = sdcard + "/" + context.getPackageName() + "/img/" + path;
				File file = new File(path);

				Drawable drawable = null;
				if (file.isFile() && file.length() > 0) {
					// 20 is passed as the last argument, as in the product list.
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
		private TextView tvTitle;
	}

	public void releaseMemory() {
		// Null slots, from positions never inflated, are skipped.
		for (int i = 0; i < ivsLogo.length; i++) {
			if (ivsLogo[i] != null) {
				ivsLogo[i].setBackgroundResource(0);
			}
		}
		System.gc();
	}
}

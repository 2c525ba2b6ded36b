/*
 * Shows a grid of member-area items, each with a thumbnail and the entry's "vname". The
 * constructor decodes every thumbnail up front from files in the app's img folder on external
 * storage, named by the last segment of each entry's "imgeurl". It keeps the drawables in array
 * order so getView can pick them by position. Image views of inflated cells are remembered in
 * ivsLogo, so releaseMemory can later clear their backgrounds and request a garbage collection.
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

/**
 * 会员专区Adapter
 */
public class LevelAdapter extends BaseAdapter {

	/********** View ************/
	// Context
	private final Context context;
	// LV填充器
	private LayoutInflater layoutInflater;
	// LV中的主布局
	private ViewHolder holder;

	/********** Data ************/
	// 部分数值
	private int width;
	// 服务端返回的JSONArray
	private JSONArray array;
	// 存放LV图标的数组
	private ImageView[] ivsLogo;
	// 显示图标集合
	private List<Drawable> listDrawable;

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
	public LevelAdapter(Context context, JSONArray array) {
		this.context = context;
		displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		// The height is replaced by a 16:10 height taken from the width. A width of 1080 gives
		// 1080/16 = 67, times 10 = 670. This pair is the size passed to compressBitmap for each
		// thumbnail.
		displaySize[1] = (displaySize[0] / 16) * 10;

		this.array = array;
		// 初始化数组，把imageview放置进去，便于后续回收
		ivsLogo = new ImageView[array.length()];
		// This must run after context and displaySize are set, because the loader reads both.
		listDrawable = getLocalImage(array);
		layoutInflater = LayoutInflater.from(context);
		// 屏幕宽高
		int[] displayPx = new Tools().getDisplayPxWithoutStateBar(context);
		width = displayPx[0];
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
			convertView = layoutInflater.inflate(R.layout.item_vip, parent,
					false);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, 0);
			// Two columns with 15 px kept out of the width, in 16:10 cells. A width of 1080 gives
			// 1065/2 = 532 wide and 532/16 = 33, times 10 = 330 high, with text 330/8 = 41 px.
			lp.width = (width - 15) / 2;
			lp.height = ((width - 15) / 2 / 16) * 10;
			convertView.setLayoutParams(lp);
			holder.ivThum = (ImageView) convertView
					.findViewById(R.id.item_vip_iv_thum);
			// A slot is filled only when a row is inflated. A recycled cell therefore appears
			// once, under the position it was first built for.
			ivsLogo[position] = holder.ivThum;
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_vip_tv_title);
			holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					lp.height / 8);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The list is empty when storage is not mounted; the rows then show no image.
		holder.ivThum.setImageDrawable(position < listDrawable.size()
				? listDrawable.get(position) : null);
		holder.tvTitle.setText(json.optString("vname"));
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
		// Holds one drawable per array entry, with index i matching entry i, so the list stays
		// aligned with getView positions.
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
				String fileName = array.optJSONObject(i).optString("imgeurl");
				// Only the last path segment is kept. "a/b.jpg" becomes "b.jpg", and a URL without a
				// slash is kept whole; it is looked up under <external storage>/<package>/img/.
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1,
						fileName.length());
				String imagePath = cachePath + "/"
						+ context.getPackageName() + "/img/" + fileName;
				final File imageFile = new File(imagePath);
				// A zero-length file, or the folder itself (no name), counts as missing and shows
				// ic_loadfail instead.
				if (imageFile.isFile() && imageFile.length() > 0) {
					bitmap = videoTools.compressBitmap(imagePath, displaySize,
							20);
					drawable = new BitmapDrawable(res, bitmap);
				} else {
					drawable = new BitmapDrawable(res, BitmapFactory
							.decodeResource(res, R.drawable.ic_loadfail));
				}
				// Adding at index i keeps entry i's drawable at position i.
				listDrawable.add(i, drawable);
			}

			return listDrawable;
		}
		return listDrawable;
	}

	/**
	 * 回收内存
	 */
	public void releaseMemory() {

		// Walks every slot. Slots for rows that were never inflated stay null and are skipped.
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
		private TextView tvTitle;
	}
}

/*
 * Works like the advert pager: one stretched ImageView per JSON entry is built at construction
 * from files in the app's img folder, read under the "imgeurl" key, and the pager maps every
 * position onto that list by modulo, reusing the views. releaseMemory clears each view's
 * background and requests a garbage collection.
 */
package mellow.cyan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.tools.Tools;
import mellow.cyan.tools.VideoTools;

import org.json.JSONArray;

public class FreeAdapter extends PagerAdapter {
	private final Context context;
	private List<ImageView> listImages;
	private final int[] displaySize;

	public FreeAdapter(Context context, JSONArray array) {
		this.context = context;
		displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		// 10/16 of the width with integer math, dividing first: 1080 gives 670.
		displaySize[1] = displaySize[0] / 16 * 10;
		listImages = getLocalImage(array);
	}

	@Override
	public int getCount() {
		return listImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(listImages.get(position
				% listImages.size()));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Wraps positions onto the list: with four images page 9 shows image 1, and page -3 gives
		// -3, corrected to 1.
		position = position % listImages.size();
		if (position < 0) {
			position = position + listImages.size();
		}
		ImageView view = listImages.get(position);
		// A view may still be attached for another page that maps to it; it must be detached
		// before addView, which throws for a view that already has a parent.
		ViewParent vp = view.getParent();
		if (vp != null) {
			ViewGroup parent = (ViewGroup) vp;
			parent.removeView(view);
		}
		container.addView(view);
		return view;
	}

	private List<ImageView> getLocalImage(JSONArray array) {
		List<ImageView> list = new ArrayList<ImageView>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			Resources r = context.getResources();
			VideoTools vTools = new VideoTools();
			for (int i = 0; i < array.length(); i++) {
				String path = array.optJSONObject(i).optString("imgeurl");
				// "b.jpg", the name after the last slash (if any), maps to <sdcard>/<package>/img/b.jpg.
				path = path.substring(path.lastIndexOf("/") + 1, path.length());
				path = sdcard + "/" + context.getPackageName() + "/img/" + path;
				File file = new File(path);

				Drawable drawable = null;
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				if (file.isFile() && file.length() > 0) {
					Bitmap bitmap = vTools.compressBitmap(path, displaySize, 50);
					drawable = new BitmapDrawable(r, bitmap);
				} else {
					// A missing or empty file falls back to the load-fail icon, still stretched
					// with FIT_XY here.
					Bitmap bitmap = BitmapFactory.decodeResource(r,
							R.drawable.ic_loadfail);
					drawable = new BitmapDrawable(r, bitmap);
				}
				iv.setImageDrawable(drawable);
				list.add(iv);
			}
		}
		return list;
	}

	public void releaseMemory() {
		// Walks listImages directly, which is empty when storage was not mounted.
		for (int i = 0; i < listImages.size(); i++) {
			listImages.get(i).setBackgroundResource(0);
		}
		System.gc();
	}
}

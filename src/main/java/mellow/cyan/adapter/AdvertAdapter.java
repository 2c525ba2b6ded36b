/*
 * Builds one stretched ImageView per JSON entry when the adapter is created, loading each picture
 * from a file in the app's img folder on external storage, and pages through those views in a
 * ViewPager. instantiateItem and destroyItem map any page position onto that fixed list with a
 * modulo, so the same few views are attached and detached as the pager moves. releaseMemory clears
 * the backgrounds of the views created here and requests a garbage collection.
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

public class AdvertAdapter extends PagerAdapter {
	private final Context context;
	private List<ImageView> listImages;
	private final int[] displaySize;

	private ImageView[] ivsLogo;

	public AdvertAdapter(Context context, JSONArray array) {
		this.context = context;
		displaySize = new Tools().getDisplayPxWithoutStateBar(context);
		// Height is set to 10/16 of the width with integer math, dividing first: a 1080 px width
		// gives 1080/16 = 67, times 10 = 670, not 675.
		displaySize[1] = displaySize[0] / 16 * 10;
		// Sized by the JSON array but filled only when storage is mounted; otherwise every slot
		// stays null, which releaseMemory skips.
		ivsLogo = new ImageView[array.length()];
		listImages = getLocalImage(array);
	}

	@Override
	public int getCount() {
		return listImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so identity is the whole
		// test.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(listImages.get(position
				% listImages.size()));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Wraps the position onto the list: with three images, page 7 shows image 1, and page -1
		// gives -1 % 3 = -1, which is corrected to 2.
		position = position % listImages.size();
		if (position < 0) {
			position = position + listImages.size();
		}
		ImageView view = listImages.get(position);
		// Each ImageView is reused for every page that maps to it, so it is detached from any
		// earlier parent first; adding a view that still has a parent throws.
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
				String path = array.optJSONObject(i).optString("ImgUrl");
				// The name after the last slash is kept, so ".../a/b.jpg" becomes
				// <sdcard>/<package>/img/b.jpg. Each entry must be an object; a URL without a slash
				// is all name, and one without a name finds no file.
				path = path.substring(path.lastIndexOf("/") + 1, path.length());
				path = sdcard + "/" + context.getPackageName() + "/img/" + path;
				File file = new File(path);

				Drawable drawable = null;
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				// An empty or missing file gets the load-fail icon instead, centred rather than
				// stretched.
				if (file.isFile() && file.length() > 0) {
					Bitmap bitmap = vTools.compressBitmap(path, displaySize, 50);
					drawable = new BitmapDrawable(r, bitmap);
				} else {
					iv.setScaleType(ImageView.ScaleType.CENTER);
					Bitmap bitmap = BitmapFactory.decodeResource(r,
							R.drawable.ic_loadfail);
					drawable = new BitmapDrawable(r, bitmap);
				}
				iv.setImageDrawable(drawable);
				ivsLogo[i] = iv;
				list.add(iv);
			}
		}
		return list;
	}

	public void releaseMemory() {
		for (int i = 0; i < ivsLogo.length; i++) {
			if (ivsLogo[i] != null) {
				ivsLogo[i].setBackgroundResource(0);
			}
		}
		System.gc();
	}
}

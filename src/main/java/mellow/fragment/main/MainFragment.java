/*
 * Builds a home screen with two auto-rotating banner pagers (adverts and free videos), a VIP grid
 * and a hot grid, all filled from two HTTP requests that initData starts. Each of the two
 * responses calls noteRefreshState, and once both have answered, the RefreshData callback passed
 * to refreshPage fires. Rotation runs on a Handler: each Runnable reposts itself every cycleTime
 * and sends message 0 or 1, and handleMessage then advances the matching pager with wraparound.
 * Taps on the free play button or on a grid item request play data for that item's vid and the
 * user's uid, and open PlayActivity when the reply has status "1". onCreateView must run before
 * the click, lifecycle and refresh methods, because they use the views, popup and httpRequest it
 * sets up.
 */
package mellow.fragment.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.PlayActivity;
import mellow.cyan.adapter.AdvertAdapter;
import mellow.cyan.adapter.FreeAdapter;
import mellow.cyan.adapter.GridAdapter;
import mellow.cyan.adapter.HotAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.interfas.RefreshData;
import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedPager;
import mellow.cyan.widget.GridItem;
import mellow.cyan.widget.PagerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Popup content inflated from layout_remind in onCreateView before initWidget runs, because
     * initWidget installs it into window and looks up its close icon, text and button.
     */
    private View viewWindow;

    /**
     * Outer scrolling container; both page listeners turn its scrolling off while a banner is
     * being dragged and back on when the drag state changes, so a horizontal swipe is not taken
     * over by the outer scroll.
     */
    private PagerView scrollView;
    /**
     * Indicator rows holding one dot ImageView per banner page; they are rebuilt only after that
     * banner's images have downloaded.
     */
    private LinearLayout pointerAdvert, pointerFree;
    private FixedPager pagerAdvert, pagerFree;
    /**
     * The dot currently shown as selected in each row; onPageSelected switches it back to
     * ic_point_0 before highlighting the new page's dot.
     */
    private ImageView ivPointerAdvert, ivPointerFree;
    private GridItem gridItemVIP, gridItemHot;

    /**
     * Reloaded from QueryData on every grid tap; the free play click only reads it, so before any
     * grid tap it is null and uid=0 is sent.
     */
    private JSONObject objectUser;
    /**
     * Lists from the homePage reply; arrayFree is indexed by the free pager's current item, and
     * arrayVip and arrayHot by the tapped grid position.
     */
    private JSONArray arrayHot, arrayFree, arrayVip;

    private PopupWindow window;

    /**
     * Shared by all three play-request paths; created in initData, while each list and download
     * request uses its own new HttpRequest.
     */
    private HttpRequest httpRequest;
    private final SelectIndex selectIndex;

    /**
     * Screen size in pixels without the status bar, from Tools; every height and text size in
     * initWidget is derived from these two values.
     */
    private int disPlayHeight, displayWidth;
    /**
     * Auto-advance period in milliseconds, fixed at 8000 by the constructor.
     */
    private final int cycleTime;
    private final Context context;

    private RefreshData refreshData;
    /**
     * One flag per initData request: index 0 is the advert list, index 1 is the homePage video
     * list.
     */
    private boolean[] functionState;

    /**
     * Reposts itself before sending message 0, so after a single post it keeps firing every
     * cycleTime until removeCallbacks takes it off the queue; callers remove it before posting
     * again so only one chain is pending.
     */
    private Runnable runnableAdvert = new Runnable() {

        public void run() {
            // postDelayed 让这个 Runnable 自己重复执行, 成为定时器
            // Queues the Runnable to be executed after a delay of delayMillis milliseconds
            handler.postDelayed(this, cycleTime);
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Same self-repeating timer as runnableAdvert, but it sends message 1, which drives the
     * free-video pager.
     */
    private Runnable runnableFree = new Runnable() {

        public void run() {
            handler.postDelayed(this, cycleTime);
            handler.sendEmptyMessage(1);
        }
    };

    public MainFragment(Context context, SelectIndex selectIndex) {
        this.selectIndex = selectIndex;
        this.context = context;
        cycleTime = 8000;
        // Two flags, matching the two requests that initData sends.
        functionState = new boolean[2];
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * handleMessage runs there and can move the pagers.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogSwitch.v(TAG, "handleMessage", "-----------");
            // Moves to the next page and wraps to the first: with 3 children on page 2, (2 + 1) %
            // 3 = 0. The child count serves as the page count; while it is 0 the move is skipped,
            // which also avoids a modulo by zero.
            if (msg.what == 0) {
                // Returns the currently selected page.  0-based.
                int index = pagerAdvert.getCurrentItem();
                // Returns the number of views this view has attached to it.
                int size = pagerAdvert.getChildCount();
                if (size > 0) {
                    pagerAdvert.setCurrentItem((index + 1) % size);
                }
            } else if (msg.what == 1) {
                int index = pagerFree.getCurrentItem();
                int size = pagerFree.getChildCount();
                if (size > 0) {
                    pagerFree.setCurrentItem((index + 1) % size);
                }
            }
            // Sets up the layout views and popup before initData starts the requests, because the
            // response callbacks fill views that initWidget looks up.
            super.handleMessage(msg);
        }
    };

    private final String TAG = this.getClass().getSimpleName();

    //-------------------------生命周期-----------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogSwitch.v(TAG, "onCreateView", null);
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        viewWindow = inflater.inflate(R.layout.layout_remind, container, false);
        initWidget(view);
        initData();
        return view;
    }

    @Override
    public void onPause() {
        LogSwitch.v(TAG, "onPause", null);
        super.onPause();
        // Each adapter is cast to the type that getAdvertInfo, getFreeInfo and getVipInfo install;
        // an adapter is absent until its images have downloaded, hence the null checks.
        if (pagerAdvert.getAdapter() != null) {
            ((AdvertAdapter) pagerAdvert.getAdapter()).releaseMemory();
        }
        if (pagerFree.getAdapter() != null) {
            ((FreeAdapter) pagerFree.getAdapter()).releaseMemory();
        }
        if (gridItemVIP.getAdapter() != null) {
            ((GridAdapter) gridItemVIP.getAdapter()).releaseMemory();
        }
    }

    @Override
    public void onResume() {
        LogSwitch.v(TAG, "onResume", null);
        super.onResume();


    }

    @Override
    public void onStop() {
        LogSwitch.v(TAG, "onStop", null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogSwitch.v(TAG, "onDestroy", null);
        super.onDestroy();
        // Removes both pending timer Runnables so the handler stops advancing pagers after the
        // fragment is destroyed.
        setRunnableState(false);
    }

    //-----------------监听-----------------
    @Override
    public void onClick(View v) {
        // Handles both the main layout's views and the popup's close icon and button, all of which
        // register this fragment as listener in initWidget.
        switch (v.getId()) {
            case R.id.fragment_main_layout_vipmore://"更多VIP视频"
                // Passes index 1 to the host through SelectIndex; index 3 is passed by the popup's
                // buy button below.
                selectIndex.result(1);
                break;
            case R.id.fragment_main_iv_playfree://播放免费视频
                // arrayFree stays null until the homePage reply arrives, so a tap before then does
                // nothing; the pager's current item selects the entry.
                if (arrayFree != null) {
                    final JSONObject info = arrayFree.optJSONObject(pagerFree.getCurrentItem());

                    // The play query carries the item's vid and the user's uid, with 0 when no
                    // user info has been loaded.
                    String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play"
                            + "&vid=" + info.optString("vid");//&vid= 编号视频
                    if (objectUser == null) {
                        address += "&uid=0";
                    } else {
                        address += "&uid=" + objectUser.optString("uid", "0");
                    }
                    if (httpRequest != null) {
                        httpRequest.destroy();
                    }
                    httpRequest.doSend(address, new HttpResult() {

                        @Override
                        public void result(int state, String content) {
                            // Only HTTP_DONE is handled. A status other than "1" shows the
                            // server's message as a toast; "1" starts PlayActivity with the extra
                            // "INTENT" = {num, message, vname}.
                            if (state == HttpRequest.HTTP_DONE) {
                                try {
                                    final JSONObject object = new JSONObject(content);
                                    if (!object.optString("status").equals("1")) {
                                        ToastUtil.show(context, object.optString("message"));
                                    } else {
                                        final String[] message = {
                                                object.optString("num"),
                                                object.optString("message"),
                                                info.optString("vname")
                                        };
                                        final Intent intent = new Intent(MainFragment.this.context, PlayActivity.class);
                                        intent.putExtra("INTENT", message);
                                        MainFragment.this.context.startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    LogSwitch.e(TAG, "result", e);
                                }
                            }
                        }
                    });
                }
                break;
            // Close icon on the popup simply hides it.
            case R.id.layout_remind_iv_close://关闭 提醒
                window.dismiss();
                break;
            case R.id.layout_remind_tv_btn:
                // The button's action depends on the text the grid listeners put on it: "好的" (set
                // when no user is logged in) opens LoginActivity, "去购买" passes index 3 to
                // SelectIndex, and either way the popup closes.
                final String name = ((TextView) v).getText().toString();
                if (name.equals("好的")) {
                    startActivity(new Intent(context, LoginActivity.class));
                } else if (name.equals("去购买")) {
                    selectIndex.result(3);
                }
                window.dismiss();
                break;
        }
    }

    /**
     * Sizes the sections from the screen size using integer division, so results are truncated.
     * For example, at width 1080 the advert area is 1080 / 16 * 5 = 67 * 5 = 335 px.
     */
    private void initWidget(View view) {
        final int[] displaySize = new Tools().getDisplayPxWithoutStateBar(context);
        displayWidth = displaySize[0];
        disPlayHeight = displaySize[1];
        scrollView = (PagerView) view.findViewById(R.id.fragment_main_sv_parent);
        final RelativeLayout layoutAdvert = (RelativeLayout) view.findViewById(R.id.fragment_main_layout_advert);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutAdvert.getLayoutParams();
        linearParams.height = displayWidth / 16 * 5;
        layoutAdvert.setLayoutParams(linearParams);
        pointerAdvert = (LinearLayout) view.findViewById(R.id.fragment_main_layout_pointer_advert);
        pagerAdvert = (FixedPager) view.findViewById(R.id.fragment_main_vp_advert);
        // Selecting a page highlights dot index % childAmount and resets the previous one.
        // Dragging cancels the advert timer and locks the outer scroll; any scroll state change
        // restarts the timer for a full cycleTime, so a manual swipe delays the next auto-advance.
        pagerAdvert.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                if (ivPointerAdvert != null) {
                    ivPointerAdvert.setImageResource(R.drawable.ic_point_0);
                }
                final int childAmount = pointerAdvert.getChildCount();
                final ImageView iv = ((ImageView) pointerAdvert.getChildAt(index % childAmount));
                iv.setImageResource(R.drawable.ic_point_1);
                ivPointerAdvert = iv;
            }

            @Override
            public void onPageScrolled(int index, float percent, int px) {
                handler.removeCallbacks(runnableAdvert);
                scrollView.setScrollEnabled(false);
            }

            @Override
            public void onPageScrollStateChanged(int index) {
                handler.removeCallbacks(runnableAdvert);
                handler.postDelayed(runnableAdvert, cycleTime);
                scrollView.setScrollEnabled(true);
            }
        });
        final LinearLayout layoutFree = (LinearLayout) view.findViewById(R.id.fragment_main_layout_free);
        linearParams = (LinearLayout.LayoutParams) layoutFree.getLayoutParams();
        // Free section height is title height plus banner height plus 5: at 1920 x 1080 that is
        // 128 + 335 + 5 = 468 px.
        linearParams.height = disPlayHeight / 15 + (displayWidth / 16 * 5) + 5;
        layoutFree.setLayoutParams(linearParams);
        final LinearLayout layoutFreeTitle = (LinearLayout) view.findViewById(R.id.fragment_main_layout_freetitle);
        linearParams = (LinearLayout.LayoutParams) layoutFreeTitle.getLayoutParams();
        linearParams.height = disPlayHeight / 15;
        layoutFreeTitle.setLayoutParams(linearParams);
        final TextView tvFree = (TextView) view.findViewById(R.id.fragment_main_tv_free);
        // Title text is one third of the title row height, in pixels: 1920 / 15 / 3 = 42 px.
        tvFree.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
        pagerFree = (FixedPager) view.findViewById(R.id.fragment_main_vp_free);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) pagerFree.getLayoutParams();
        // Free pager height is ten sixteenths of the usable height, such as 1920 / 16 * 10 = 1200
        // px.
        relativeParams.height = disPlayHeight / 16 * 10;
        pagerFree.setLayoutParams(relativeParams);
        // Same dot and timer handling as the advert pager, applied to pointerFree and
        // runnableFree.
        pagerFree.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                if (ivPointerFree != null) {
                    ivPointerFree.setImageResource(R.drawable.ic_point_0);
                }
                final int childAmount = pointerFree.getChildCount();
                final ImageView iv = ((ImageView) pointerFree.getChildAt(index % childAmount));
                iv.setImageResource(R.drawable.ic_point_1);
                ivPointerFree = iv;
            }

            @Override
            public void onPageScrolled(int index, float percent, int px) {
                handler.removeCallbacks(runnableFree);
                scrollView.setScrollEnabled(false);
            }

            @Override
            public void onPageScrollStateChanged(int index) {
                handler.removeCallbacks(runnableFree);
                handler.postDelayed(runnableFree, cycleTime);
                scrollView.setScrollEnabled(true);
            }
        });
        final ImageView ivFreePlay = (ImageView) view.findViewById(R.id.fragment_main_iv_playfree);
        ivFreePlay.setOnClickListener(this);
        pointerFree = (LinearLayout) view.findViewById(R.id.fragment_main_layout_pointer_freevideo);
        final LinearLayout layoutVIPTitle = (LinearLayout) view.findViewById(R.id.fragment_main_layout_viptitle);
        linearParams = (LinearLayout.LayoutParams) layoutVIPTitle.getLayoutParams();
        linearParams.height = disPlayHeight / 15;
        layoutVIPTitle.setLayoutParams(linearParams);
        final TextView tvVIP = (TextView) view.findViewById(R.id.fragment_main_tv_vip);
        tvVIP.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
        view.findViewById(R.id.fragment_main_layout_vipmore).setOnClickListener(this);
        final TextView tvVIPMore = (TextView) view.findViewById(R.id.fragment_main_tv_vipmore);
        tvVIPMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
        final TextView remind, button;
        final ImageView close;
        // One popup is created here and reused; the grid listeners set its text and button label
        // before each time it is shown.
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setContentView(viewWindow);
        window.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.color.black_trans)));
        // 设置点击popup以外的区域是否关闭popup
        window.setOutsideTouchable(false);
        close = (ImageView) viewWindow.findViewById(R.id.layout_remind_iv_close);
        close.setOnClickListener(this);
        remind = (TextView) viewWindow.findViewById(R.id.layout_remind_tv_remind);
        // Reminder text is half the title row height and the button text a third: at height 1920,
        // 64 px and 42 px.
        remind.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
        button = (TextView) viewWindow.findViewById(R.id.layout_remind_tv_btn);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
        button.setOnClickListener(this);
        gridItemVIP = (GridItem) view.findViewById(R.id.fragment_main_gv_vip);
        // Reloads user info on each tap, so a login made elsewhere takes effect. Without a
        // logged-in user the popup asks for login; otherwise the VIP entry at the tapped position
        // drives the same play request as the free button.
        gridItemVIP.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
                objectUser = new QueryData(context).getUserInfo();
                if (objectUser == null || !objectUser.optBoolean("isLogined")) {
                    remind.setText("请先登录");
                    button.setText("好的");
                    window.showAtLocation(view, Gravity.CENTER, 0, 0);
                } else {
                    if (arrayVip != null) {
                        final JSONObject info = arrayVip.optJSONObject(index);
                        String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play"
                                + "&vid=" + info.optString("vid");//&vid= 编号视频
                        address += "&uid=" + objectUser.optString("uid", "0");
                        if (httpRequest != null) {
                            httpRequest.destroy();
                        }
                        // Same reply handling as the free play button: a toast unless status is
                        // "1", otherwise PlayActivity with {num, message, vname}.
                        httpRequest.doSend(address, new HttpResult() {

                            @Override
                            public void result(int state, String content) {
                                if (state == HttpRequest.HTTP_DONE) {
                                    try {
                                        final JSONObject object = new JSONObject(content);
                                        if (!object.optString("status").equals("1")) {
                                            ToastUtil.show(context, object.optString("message"));
                                        } else {
                                            final String[] message = {
                                                    object.optString("num"),
                                                    object.optString("message"),
                                                    info.optString("vname")
                                            };
                                            final Intent intent = new Intent(MainFragment.this.context, PlayActivity.class);
                                            intent.putExtra("INTENT", message);
                                            MainFragment.this.context.startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        LogSwitch.e(TAG, "result", e);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        final LinearLayout layoutHot = (LinearLayout) view.findViewById(R.id.fragment_main_layout_hot);
        linearParams = (LinearLayout.LayoutParams) layoutHot.getLayoutParams();
        linearParams.height = disPlayHeight / 15;
        layoutHot.setLayoutParams(linearParams);
        final TextView tvHot = (TextView) view.findViewById(R.id.fragment_main_tv_hot);
        tvHot.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
        gridItemHot = (GridItem) view.findViewById(R.id.fragment_main_gv_hot);
        linearParams = (LinearLayout.LayoutParams) gridItemHot.getLayoutParams();
        // The hot grid's height follows its content instead of a value from the screen size.
        linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        gridItemHot.setLayoutParams(linearParams);
        // Same login check and play flow as the VIP grid, but indexed into arrayHot, which holds
        // the same entry objects with an added "no" field.
        gridItemHot.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
                objectUser = new QueryData(context).getUserInfo();
                if (objectUser == null || !objectUser.optBoolean("isLogined")) {
                    remind.setText("请先登录");
                    button.setText("好的");
                    window.showAtLocation(view, Gravity.CENTER, 0, 0);
                } else {
                    if (arrayHot != null) {
                        final JSONObject info = arrayHot.optJSONObject(index);
                        String address = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=Play"
                                + "&vid=" + info.optString("vid");
                        address += "&uid=" + objectUser.optString("uid", "0");
                        if (httpRequest != null) {
                            httpRequest.destroy();
                        }
                        httpRequest.doSend(address, new HttpResult() {

                            @Override
                            public void result(int state, String content) {
                                if (state == HttpRequest.HTTP_DONE) {
                                    try {
                                        final JSONObject object = new JSONObject(content);
                                        if (!object.optString("status").equals("1")) {
                                            ToastUtil.show(context, object.optString("message"));
                                        } else {
                                            final String[] message = {
                                                    object.optString("num"),
                                                    object.optString("message"),
                                                    info.optString("vname")
                                            };
                                            final Intent intent = new Intent(MainFragment.this.context, PlayActivity.class);
                                            intent.putExtra("INTENT", message);
                                            MainFragment.this.context.startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        LogSwitch.e(TAG, "result", e);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void initData() {
        // Recreated on every initData call, including each refreshPage, so play requests after a
        // refresh use the new object.
        httpRequest = new HttpRequest(context);
        // 获取首页广告
        final String addressAdvert = "http://203.0.113.10/Handler/Ashx_advert.ashx?action=GetList";
        // Each callback marks its slot in functionState before checking the result, so the
        // refresh-complete signal still fires when a request fails or returns bad data.
        new HttpRequest(context).doSend(addressAdvert, new HttpResult() {

            @Override
            public void result(int state, String content) {
                noteRefreshState(0);
                if (state == HttpRequest.HTTP_DONE) {
                    try {
                        final JSONObject object = new JSONObject(content);
                        // The advert list is used only when the reply has a "status" of "1";
                        // otherwise the banner keeps its previous content.
                        if (object.has("status") && object.optString("status").equals("1")) {
                            getAdvertInfo(object.optJSONArray("List"));
                        }
                    } catch (Exception e) {
                        LogSwitch.e(TAG, "result", e);
                    }
                }
            }
        });
        final String addressVideo = "http://203.0.113.10/Handler/Ashx_Video.ashx?action=homePage";
        new HttpRequest(context).doSend(addressVideo, new HttpResult() {

            @Override
            public void result(int state, String content) {
                noteRefreshState(1);
                if (state == HttpRequest.HTTP_DONE) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(content);
                    } catch (Exception e) {
                        LogSwitch.e(TAG, "result", e);
                    }
                    // A parse failure leaves object null, which skips the update the same way a
                    // non-"1" status does.
                    if (object != null && object.optString("status").equals("1")) {
                        getVideoInfo(object);
                    }
                }
            }
        });
    }

    /**
     * Gathers each advert's ImgUrl, downloads them all, and only on HTTP_LOADDONE fills the pager.
     * Dots are built and swiping is enabled only when there are two or more images. The offscreen
     * limit equals the image count, and handler.post runs the timer at once, so the first message
     * 0 is sent right away and then repeats every cycleTime.
     */
    private void getAdvertInfo(final JSONArray array) {
        final List<String> address = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            address.add(array.optJSONObject(i).optString("ImgUrl"));
        }
        new HttpRequest(context).downLoadFile(address, 0, new HttpResult() {

            @Override
            public void result(int state, String content) {
                if (state == HttpRequest.HTTP_LOADDONE) {
                    if (address.size() > 1) {
                        // Clears the old dots first, because a refresh calls this again and the
                        // row would otherwise keep growing.
                        pointerAdvert.removeAllViews();
                        pagerAdvert.setScrollEnabled(true);
                        for (int i = 0; i < address.size(); i++) {
                            final ImageView iv = new ImageView(context);
                            iv.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
                            iv.setPadding(5, 0, 5, 0);
                            iv.setImageResource(R.drawable.ic_point_0);
                            pointerAdvert.addView(iv);
                            if (i == 0) {
                                ivPointerAdvert = iv;
                                iv.setImageResource(R.drawable.ic_point_1);
                            }
                        }
                    } else {
                        pagerAdvert.setScrollEnabled(false);
                    }
                    pagerAdvert.setAdapter(new AdvertAdapter(context, array));
                    pagerAdvert.setOffscreenPageLimit(address.size());
                    handler.post(runnableAdvert);
                }
            }
        });
    }

    /**
     * The homePage reply holds the free list in List1, the VIP list in List2 and the hot list in
     * List3, and each goes to its own builder.
     */
    private void getVideoInfo(JSONObject object) {
        JSONArray arrayFree = object.optJSONArray("List1");
        // 获取免费视频
        getFreeInfo(arrayFree);
        JSONArray arrayVip = object.optJSONArray("List2");
        getVipInfo(arrayVip);
        // 热门视频
        JSONArray arrayHot = object.optJSONArray("List3");
        getHotInfo(arrayHot);
    }

    private void getFreeInfo(final JSONArray array) {
        // Stored before the download so the free play click can look up entries by page index as
        // soon as the pager has an adapter.
        arrayFree = array;
        final List<String> address = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            address.add(array.optJSONObject(i).optString("imgeurl"));
        }
        new HttpRequest(context).downLoadFile(address, 0, new HttpResult() {

            @Override
            public void result(int state, String content) {
                if (state == HttpRequest.HTTP_LOADDONE) {
                    // Unlike the advert row, this row is cleared even when there is only one
                    // video, so a single item shows no dots.
                    pointerFree.removeAllViews();
                    if (address.size() > 1) {
                        pagerFree.setScrollEnabled(true);
                        for (int i = 0; i < address.size(); i++) {
                            ImageView iv = new ImageView(context);
                            iv.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
                            iv.setPadding(5, 0, 5, 0);
                            iv.setImageResource(R.drawable.ic_point_0);
                            pointerFree.addView(iv);
                            if (i == 0) {
                                ivPointerFree = iv;
                                iv.setImageResource(R.drawable.ic_point_1);
                            }
                        }
                    } else {
                        pagerFree.setScrollEnabled(false);
                    }
                    pagerFree.setAdapter(new FreeAdapter(context, array));
                    pagerFree.setOffscreenPageLimit(address.size());
                    handler.post(runnableFree);
                }
            }
        });
    }

    /**
     * Stores the VIP list for grid taps; the grid adapter is set only after every cover image has
     * downloaded.
     */
    private void getVipInfo(final JSONArray array) {
        arrayVip = array;
        final List<String> address = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            address.add(array.optJSONObject(i).optString("imgeurl"));
        }
        new HttpRequest(context).downLoadFile(address, 0, new HttpResult() {

            @Override
            public void result(int state, String content) {
                if (state == HttpRequest.HTTP_LOADDONE) {
                    gridItemVIP.setAdapter(new GridAdapter(context, array));
                }
            }
        });
    }

    /**
     * Copies each entry into arraySort after adding a 1-based "no" field (entry 0 gets 1, entry 4
     * gets 5). putOpt changes the same objects that array holds, so the HotAdapter built from
     * array sees "no" too. Unlike the other sections, the adapter is set at once without
     * downloading images first.
     */
    private void getHotInfo(final JSONArray array) {
        final JSONArray arraySort = new JSONArray();
        // Create new JSON;
        for (int i = 0; i < array.length(); i++) {
            try {
                final JSONObject object = array.optJSONObject(i);
                object.putOpt("no", i + 1);
                arraySort.put(object);
            } catch (JSONException e) {
                LogSwitch.e(TAG, "getHotInfo", e);
            }
        }
        arrayHot = arraySort;
        gridItemHot.setAdapter(new HotAdapter(context, array));

    }

    /**
     * Marks one request as answered and calls refreshData.state() only when every flag is true.
     * With the advert reply first: [true, false] does nothing, then the video reply gives [true,
     * true] and fires. On the first load from onCreateView refreshData is null, so nothing is
     * signalled.
     */
    private void noteRefreshState(int index) {
        functionState[index] = true;
        boolean result = true;
        for (int i = 0; i < functionState.length; i++) {
            result = result && functionState[i];
        }
        if (result && refreshData != null) {
            refreshData.state();
        }
    }

    /**
     * Clears the flags and stores the callback before rerunning initData, so the callback fires
     * only after both new replies arrive.
     */
    public void refreshPage(RefreshData refreshData) {
        functionState = new boolean[2];
        this.refreshData = refreshData;
        initData();
    }

    /**
     * true clears any pending timers, then starts the advert timer after 10000 ms and the free
     * timer after 8000 ms so the two banners begin out of step; false only clears them.
     */
    public void setRunnableState(final boolean state) {
        if (state) {
            handler.removeCallbacks(runnableAdvert);
            handler.removeCallbacks(runnableFree);
            handler.postDelayed(runnableAdvert, 10000);
            handler.postDelayed(runnableFree, 8000);
        } else {
            handler.removeCallbacks(runnableAdvert);
            handler.removeCallbacks(runnableFree);
        }
    }
}

/*
 * Shows a paged list of the stored user's orders requested with status 2, plus a full-screen popup
 * with one order's details. onCreateView inflates the list layout and the popup layout, initWidget
 * sizes views from the screen height and wires listeners, then initData reads the saved user and
 * requests page one. Each page response is merged into arrayList, that page's images are
 * downloaded, and only then is a fresh adapter set and the load-more button shown while pages
 * remain. Tapping a row fills the popup from the matching arrayList entry, and getWindowState lets
 * the host close an open popup.
 */
package mellow.fragment.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.adapter.OrderAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Anchor for the detail popup; nothing here assigns it, so the host has to set it before a row
     * can be tapped.
     */
    public RelativeLayout layoutParent;
    // 弹出框 UI
    private View vWindow;
    private ImageView vivThum;
    private TextView vtvName, vtvPrice, vtvNo, vtvState, vtvDtl, vtvDtlName, vtvDtlAmount, vtvDtlPostCompany, vtvDtlPostNo, vtvDtlPostAddress, vtvDtlDate, vtvDtlPrice;
    private LinearLayout layoutPay;
    private TextView vtvDtlCancel, vtvDtlPay;
    // 格局变量
    private View view;
    private FixedList listView;
    private TextView tvLoadMore;
    private PopupWindow window;
    // 数据变量
    private final Context context;
    private JSONObject objectUser;
    private HttpRequest httpRequest;

    // 列表相关
    private int[] pageLabel;
    private OrderAdapter adapter;
    /**
     * Every page fetched so far, merged in request order, so a list position indexes straight into
     * it.
     */
    private JSONArray arrayList;
    private String[] status;

    public FinishedFragment(Context context) {
        this.context = context;
        // Slot 0 is the last page requested (starts at 0, so the first request asks for page 1)
        // and slot 1 is the total page count the server reports.
        pageLabel = new int[2];
        // Labels indexed by an order's numeric status: 1 unpaid, 2 paid, 3 shipped, with index 0
        // left blank.
        status = new String[]{"", "未付款", "已付款", "已发货"};
    }

    /**
     * 创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogSwitch.v(TAG, "onCreateView", null);
        view = inflater.inflate(R.layout.fragment_orderstate, container, false);
        vWindow = inflater.inflate(R.layout.layout_order, container, false);

        // initWidget must run before initData, because the first request hides tvLoadMore and its
        // callback fills listView.
        initWidget(view);
        initData();

        return view;
    }

    @Override
    public void onPause() {
        LogSwitch.v(TAG, "onPause", null);
        super.onPause();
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
    public void onClick(View v) {
        switch (v.getId()) {
            // getListInfo hides this button before sending, so it cannot be tapped again while a
            // page is loading.
            case R.id.fragment_orderstate_tv_loadmore:
                getListInfo();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is always rebuilt from arrayList, so positions line up; after two pages of
        // 10, position 12 is the third order of page two.
        showGoodDetail(arrayList.optJSONObject(position));
    }

    private void initWidget(View view) {
        // Index 0 is the usable width and index 1 the height without the status bar; most sizes
        // below derive from a row unit of height/15.
        int[] displaySize = new Tools().getDisplayPxWithoutStateBar(context);
        int width = displaySize[0], height = displaySize[1];


        listView = (FixedList) view.findViewById(R.id.fragment_orderstate_lv);
        listView.setOnItemClickListener(this);

        tvLoadMore = (TextView) view.findViewById(R.id.fragment_orderstate_tv_loadmore);
        // Small text is a third of the row unit; for a height of 1800 px the row is 120 px, so
        // this text is 40 px and the half-row titles are 60 px.
        tvLoadMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);
        tvLoadMore.setVisibility(View.GONE);
        tvLoadMore.setOnClickListener(this);

        // 弹出框
        window = new PopupWindow(context);
        // The popup covers the whole window, and its translucent background below sits behind the
        // detail card.
        window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        window.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        window.setContentView(vWindow);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.color.black_trans);
        window.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));

        vivThum = (ImageView) vWindow.findViewById(R.id.layout_order_iv_logo);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) vivThum.getLayoutParams();
        // Integer math on screen width 1080: 1080/9*4 = 480 px wide, then 480/16*10 = 300 px high,
        // a 16:10 thumbnail.
        linearParams.width = width / 9 * 4;
        linearParams.height = width / 9 * 4 / 16 * 10;
        vivThum.setLayoutParams(linearParams);

        vtvName = (TextView) vWindow.findViewById(R.id.layout_order_tv_name);
        vtvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 2);

        vtvPrice = (TextView) vWindow.findViewById(R.id.layout_order_tv_price);
        vtvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvNo = (TextView) vWindow.findViewById(R.id.layout_order_tv_no);
        vtvNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvState = (TextView) vWindow.findViewById(R.id.layout_order_tv_state);
        vtvState.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtl = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail);
        vtvDtl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlName = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_name);
        vtvDtlName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlAmount = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_amount);
        vtvDtlAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlPostCompany = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_postcompany);
        vtvDtlPostCompany.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlPostNo = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_postno);
        vtvDtlPostNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlPostAddress = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_postaddress);
        vtvDtlPostAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlDate = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_date);
        vtvDtlDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 3);

        vtvDtlPrice = (TextView) vWindow.findViewById(R.id.layout_order_tv_detail_total);
        vtvDtlPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 2);

        layoutPay = (LinearLayout) vWindow.findViewById(R.id.layout_order_layout_pay);
        // The pay bar starts hidden and is one row unit tall when shown.
        layoutPay.setVisibility(View.GONE);
        LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) layoutPay.getLayoutParams();
        linearParams1.height = height / 15;
        layoutPay.setLayoutParams(linearParams1);

        vtvDtlCancel = (TextView) vWindow.findViewById(R.id.layout_order_tv_cancel);
        vtvDtlCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 2);
        vtvDtlCancel.setOnClickListener(this);

        vtvDtlPay = (TextView) vWindow.findViewById(R.id.layout_order_tv_pay);
        vtvDtlPay.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height / 15) / 2);
        vtvDtlPay.setOnClickListener(this);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        try {
            // The saved user record is needed for its mobile number; if none is stored, no request
            // is made and the list stays empty.
            String data = new QueryData(context).select("User");

            if (data != null) {
                objectUser = new JSONObject(data);

                getListInfo();
            }
        } catch (JSONException e) {
            LogSwitch.e(TAG, "initData", e);
        }
    }

    /**
     * 获取订单列表（下一页）
     */
    private void getListInfo() {
        // The page counter is advanced before building the query, so each call asks for the next
        // page of 10 orders with status 2 for the user's mobile.
        tvLoadMore.setVisibility(View.GONE);
        String url = "http://203.0.113.10/Handler/Ashx_Orders.ashx?action=GetList";
        pageLabel[0]++;
        url += "&pageno=" + pageLabel[0];
        url += "&pageSize=" + 10;
        url += "&mobile=" + objectUser.optString("mobile");
        url += "&status=2";

        // One HttpRequest is kept and reused; an existing one is destroyed before the next send.
        if (httpRequest == null) {
            httpRequest = new HttpRequest(context);
        } else {
            httpRequest.destroy();
        }

        httpRequest.doSend(url, new HttpResult() {
            @Override
            public void result(int what, String response) {
                if (what == HttpRequest.HTTP_DONE) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // A status of "1" marks success; totalpage falls back to 1 when missing,
                        // which hides load-more after the first page.
                        if (object.optString("status").equals("1")) {
                            pageLabel[1] = object.optInt("totalpage", 1);

                            getListInfo(object.optJSONArray("List"));
                        } else {
                            // On any other status the server's message is shown as a toast and no
                            // page is merged.
                            ToastUtil.show(context, object.optString("message"));
                        }


                    } catch (Exception e) {
                        LogSwitch.e(TAG, "result", e);
                    }
                }
            }
        });
    }

    /**
     * 合并订单列表信息并下载图片
     */
    private void getListInfo(final JSONArray array) {
        // The first page becomes the list as is; later pages are spliced in as text.
        if (arrayList == null) {
            arrayList = array;
        } else {
            // The old array loses its closing bracket and the new one its opening bracket: [a,b]
            // and [c] become "[a,b" + "," + "c]", parsed as [a,b,c]. If parsing fails, arrayList
            // keeps its earlier contents.
            String oldArray = arrayList.toString();
            oldArray = oldArray.substring(0, oldArray.lastIndexOf("]"));
            String newArray = array.toString();
            newArray = newArray.substring(newArray.indexOf("[") + 1, newArray.length());
            try {
                arrayList = new JSONArray(oldArray + "," + newArray);
            } catch (JSONException e) {
                LogSwitch.e(TAG, "getListInfo", e);
            }
        }

        // Only the new page's image URLs are downloaded, since earlier pages were fetched on their
        // own load.
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            urls.add(array.optJSONObject(i).optString("imagurl"));
        }

        // 下载图片后刷新列表
        new HttpRequest(context).downLoadFile(urls, 0, new HttpResult() {
            @Override
            public void result(int what, String response) {
                // Once the images finish, a new adapter over the whole merged list replaces the
                // old one.
                if (what == HttpRequest.HTTP_LOADDONE) {
                    adapter = new OrderAdapter(context, arrayList);
                    listView.setAdapter(adapter);

                    // Load-more shows only while pages remain: page 2 of 3 shows it, and page 3 of
                    // 3 hides it.
                    if (pageLabel[0] >= pageLabel[1]) {
                        tvLoadMore.setVisibility(View.GONE);
                    } else {
                        tvLoadMore.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * 显示商品的详细信息
     */
    private void showGoodDetail(JSONObject object) {
        // The local image path takes the last URL segment under the external storage root, package
        // name and img folder; ".../x/b.jpg" becomes <root>/<package>/img/b.jpg.
        String cachePath = Environment.getExternalStorageDirectory().getPath();
        String fileName = object.optString("imagurl");
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
        fileName = cachePath + "/" + context.getPackageName() + "/img/" + fileName;

        // 加载图片
        Bitmap bitmap = BitmapFactory.decodeFile(new File(fileName).toString());
        vivThum.setImageBitmap(bitmap);


        // 加载名称和价格
        vtvName.setText(object.optString("name"));
        vtvPrice.setText(highlight("总价格:" + object.optString("price") + "￥"));

        // 加载订单号和状态
        vtvNo.setText("订单号:" + object.optString("OrderNo"));
        // The order's status picks the label from the status table; a missing status reads as 0
        // and gives an empty label.
        vtvState.setText("订单状态:" + status[object.optInt("status")]);

        vtvDtlName.setText("商品名称:" + object.optString("name"));
        vtvDtlAmount.setText("商品数量:" + object.optString("num"));
        vtvDtlPostCompany.setText("快递公司:" + object.optString("TracKingName"));
        vtvDtlPostNo.setText("快递单号:" + object.optString("TracKingNo"));
        vtvDtlPostAddress.setText("邮寄地址:" + object.optString("address"));
        vtvDtlDate.setText("下单时间:" + object.optString("addtime"));
        vtvDtlPrice.setText(highlight("总价格:" + object.optString("price") + "￥"));


        // Dropping down from layoutParent with full-screen size lets the popup cover the screen
        // below that anchor.
        window.showAsDropDown(layoutParent);
    }

    /**
     * Colors the text between the first ':' and the first '￥', so "Total:25￥" colors "25"; callers
     * always include both characters.
     */
    private SpannableStringBuilder highlight(String string) {
        SpannableStringBuilder builder = new SpannableStringBuilder(string);

        int color = context.getResources().getColor(R.color.textcolor_sort_2);
        CharacterStyle characterStyle = new ForegroundColorSpan(color);
        builder.setSpan(characterStyle, string.indexOf(":") + 1, string.indexOf("￥"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Returns true only if the popup was showing, and in that case also dismisses it, clears the
     * thumbnail background and asks for garbage collection; with no popup or a hidden one it
     * returns false and changes nothing.
     */
    public boolean getWindowState() {
        boolean state;
        if (null == window) {
            state = false;
        } else if (window.isShowing()) {
            state = true;
            window.dismiss();
            vivThum.setBackgroundResource(0);
            System.gc();
        } else {
            state = false;
        }

        return state;
    }
}

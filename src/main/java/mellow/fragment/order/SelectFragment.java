/*
 * Two-option selector that reports the tapped option as an index to a SelectIndex callback given
 * at construction. onCreateView inflates the layout, and initWidget sizes both options to a row of
 * one thirteenth of the screen height without the status bar and registers this fragment as their
 * click listener, so each tap goes through onClick to the callback.
 */
package mellow.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;

public class SelectFragment extends Fragment implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    // 格局元素
    private TextView tvFinish, tvUnfinish;
    // 格局变量
    private int disPlayHeight;
    // 数据变量
    private final Context context;
    private SelectIndex selectIndex;

    /**
     * The callback is used on every tap and is not null-checked, so it must be set here.
     */
    public SelectFragment(Context context, SelectIndex selectIndex) {
        this.context = context;
        this.selectIndex = selectIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogSwitch.v(TAG, "onCreateView", null);
        View view = inflater.inflate(R.layout.fragment_orderdirec, container, false);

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
    public void onDestroy() {
        LogSwitch.v(TAG, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_orderdirc_tv_finish:
                // The finished option reports 0 and the unfinished option reports 2; no option
                // here reports 1.
                selectIndex.result(0);
                break;
            case R.id.fragment_orderdirc_tv_unfinish:
                selectIndex.result(2);
                break;
        }
    }

    private void initWidget(View view) {
        // For a height of 1300 px each option is 1300/13 = 100 px tall, with text 100/3 = 33 px
        // after integer division.
        disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];

        tvFinish = (TextView) view.findViewById(R.id.fragment_orderdirc_tv_finish);
        tvFinish.setTextSize(TypedValue.COMPLEX_UNIT_PX, (disPlayHeight / 13) / 3);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tvFinish.getLayoutParams();
        linearParams.height = disPlayHeight / 13;
        tvFinish.setLayoutParams(linearParams);
        tvFinish.setOnClickListener(this);

        tvUnfinish = (TextView) view.findViewById(R.id.fragment_orderdirc_tv_unfinish);
        tvUnfinish.setTextSize(TypedValue.COMPLEX_UNIT_PX, (disPlayHeight / 13) / 3);
        LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) tvUnfinish.getLayoutParams();
        linearParams1.height = disPlayHeight / 13;
        tvUnfinish.setLayoutParams(linearParams1);
        tvUnfinish.setOnClickListener(this);
    }

    private void initData() {

    }
}

/*
 * Shows one order: its number becomes the header title and its contents are listed through
 * OrderDetailAdapter. The order travels as a Serializable extra under INTENT_ID_ORDER, put by
 * newInstance and read back in onCreate. Callers should build the intent with newInstance so the
 * extra is present.
 */
package com.zalveza.sider.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.adapters.OrderDetailAdapter;
import com.zalveza.sider.models.Order;

public class OrderDetailActivity extends BaseActivity
{

    /**
     * Extra key shared by newInstance and onCreate; both must use the same value.
     */
    private static final String INTENT_ID_ORDER = "order";

    public static Intent newInstance(Context caller, Order order)
    {
        Intent intent = new Intent(caller, OrderDetailActivity.class);
        intent.putExtra(INTENT_ID_ORDER, order);
        return intent;
    }

    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // The header is set from this order directly, so starting without the extra leaves order
        // null.
        order = (Order) getIntent().getSerializableExtra(INTENT_ID_ORDER);
        ( (TextView) findViewById(R.id.header_title)).setText(order.getOrderNumber());
        findViewById(R.id.btn_header_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_menu).setVisibility(View.GONE);

        ListView orderDetailList = (ListView) findViewById(R.id.order_list);
        OrderDetailAdapter adpt = new OrderDetailAdapter(this, order);
        orderDetailList.setAdapter(adpt);
    }

    /**
     * Leaving the screen with back sets no result for the caller.
     */
    @Override
    protected void setResultOnBack()
    {

    }
}

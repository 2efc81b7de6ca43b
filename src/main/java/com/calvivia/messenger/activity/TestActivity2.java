/*
 * Shows a grid of 24 placeholder names, the twelve ordinal names twice, under a header taken from
 * the "title" extra. Picking any item opens a CustomDiscoveryDialogClass, whatever the item. The
 * activity acts as the grid adapter's listener.
 */
package com.calvivia.messenger.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.GridViewTestAdapter;
import com.calvivia.messenger.listener.GridViewTestListener;
import com.calvivia.messenger.view.CustomDiscoveryDialogClass;

import java.util.ArrayList;
import java.util.List;

public class TestActivity2 extends AppCompatActivity implements GridViewTestListener {

    GridView gridView;
    GridViewTestAdapter adapter;
    TextView titleTxt;
    ImageView backBtn;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);
        titleTxt = findViewById(R.id.header_text);
        gridView = findViewById(R.id.discoveryItemList);
        backBtn = findViewById(R.id.btn_back);

        // Requires the launching intent to carry extras with "title", as TestActivity supplies.
        title = getIntent().getExtras().getString("title");
        titleTxt.setText(title);

        List<String> itemNames = new ArrayList<>();
        itemNames.add("First");
        itemNames.add("Second");
        itemNames.add("Third");
        itemNames.add("Fourth");
        itemNames.add("Fifth");
        itemNames.add("Sixth");
        itemNames.add("Seventh");
        itemNames.add("Eighth");
        itemNames.add("Ninth");
        itemNames.add("Tenth");
        itemNames.add("Eleventh");
        itemNames.add("Twelfth");
        itemNames.add("First");
        itemNames.add("Second");
        itemNames.add("Third");
        itemNames.add("Fourth");
        itemNames.add("Fifth");
        itemNames.add("Sixth");
        itemNames.add("Seventh");
        itemNames.add("Eighth");
        itemNames.add("Ninth");
        itemNames.add("Tenth");
        itemNames.add("Eleventh");
        itemNames.add("Twelfth");
        adapter = new GridViewTestAdapter(itemNames, this);
        gridView.setAdapter(adapter);

    }

    @Override
    public void onItemSelected(String item) {

        CustomDiscoveryDialogClass cdd = new CustomDiscoveryDialogClass(this);
        // The window background is made transparent before show(), so only the dialog's own layout
        // is drawn.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.show();

    }
}

/*
 * Lists eleven fixed category names vertically with VerticalRVAdapter. The activity is the
 * adapter's listener, and a category's "all" click opens TestActivity2 titled with that name.
 */
package com.calvivia.messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.VerticalRVAdapter;
import com.calvivia.messenger.listener.VerticalRVListener;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity implements VerticalRVListener {

    RecyclerView recyclerView;
    List<String> categoryNames;
    private VerticalRVAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        recyclerView = (RecyclerView) findViewById(R.id.verticalRecyclerView);
        categoryNames = new ArrayList<>();
        categoryNames.add("First");
        categoryNames.add("Second");
        categoryNames.add("Third");
        categoryNames.add("Fourth");
        categoryNames.add("Fifth");
        categoryNames.add("Sixth");
        categoryNames.add("Seventh");
        categoryNames.add("Eighth");
        categoryNames.add("Ninth");
        categoryNames.add("Tenth");
        categoryNames.add("Eleventh");
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is disabled, so this list does not take part in nested-scroll dispatch
        // with its parent.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new VerticalRVAdapter(this, categoryNames, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAllBtnClicked(String categoryName) {
        // TestActivity2 reads the "title" extra to set its header.
        Intent intent = new Intent(this, TestActivity2.class);
        intent.putExtra("title", categoryName);
        startActivity(intent);

    }
}

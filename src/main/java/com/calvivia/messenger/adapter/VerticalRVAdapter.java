/*
 * Builds a vertical RecyclerView of category rows. Each row has a title from the given string
 * list, an "all" link reported to the listener, and its own horizontal RecyclerView driven by a
 * HorizontalRVAdapter. Each view holder creates its nested list and inner adapter once. Binding
 * then pushes the same six fixed labels and the row index into that inner adapter.
 */
package com.calvivia.messenger.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.listener.VerticalRVListener;

import java.util.ArrayList;
import java.util.List;

public class VerticalRVAdapter extends RecyclerView.Adapter<VerticalRVAdapter.SimpleViewHolder> {

    private static final String TAG = "VerticalRVAdapter";

    private final Context mContext;
    /**
     * Both this and mData are static, so they are shared by every instance. Constructing another
     * adapter replaces the list this one reads, and horizontalList points at the nested list of
     * the most recently created holder.
     */
    private static RecyclerView horizontalList;
    private VerticalRVListener callback;
    private static List<String> mData;

    /**
     * A null list is replaced by an empty one, so getItemCount returns 0 instead of throwing.
     */
    public VerticalRVAdapter(Context context,List<String> data,VerticalRVListener callback) {
        Log.d(TAG, "VerticalRVAdapter() called with: context = [" + context + "], data = [" + data + "]");
        this.mContext = context;
        if (data!=null)
            this.mData=data;
        else
            this.mData=new ArrayList<>();
        this.callback=callback;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Log.d(TAG, "onCreateViewHolder() called with: parent = [" + parent + "], viewType = [" + viewType + "]");

        View view = LayoutInflater.from(mContext).inflate(R.layout.discovery_list_parent_item, parent, false);
        SimpleViewHolder viewHolder = new SimpleViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");
        holder.title.setText(mData.get(position));
        // The click reads mData at the bound position only when tapped, so it reports the right
        // title only while the list is unchanged since binding.
        holder.allTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAllBtnClicked(mData.get(position));
            }
        });

        List<String> itemNames = new ArrayList<>();
        itemNames.add("First");
        itemNames.add("Second");
        itemNames.add("Third");
        itemNames.add("Fourth");
        itemNames.add("Fifth");
        itemNames.add("Sixth");

        // Called on every bind, so a recycled holder's inner adapter receives this row's labels
        // and index rather than those of the row it showed before.
        holder.horizontalAdapter.setData(itemNames);
        holder.horizontalAdapter.setRowIndex(position);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount() called");
        return mData.size();
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public TextView allTxt;
        private HorizontalRVAdapter horizontalAdapter;

        public SimpleViewHolder(View view) {
            super(view);
            Log.d(TAG, "SimpleViewHolder() called with: view = [" + view + "]");

            // A non-reversed horizontal LinearLayoutManager lays the inner items out left to
            // right. The inner adapter is created here once per holder and kept across binds.
            Context context = itemView.getContext();
            title = (TextView) view.findViewById(R.id.categoryNameTxt);
            allTxt = (TextView) view.findViewById(R.id.allTxt);
            horizontalList = (RecyclerView) itemView.findViewById(R.id.horizontal_list);
            horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

            horizontalAdapter = new HorizontalRVAdapter();
            horizontalList.setAdapter(horizontalAdapter);

        }
    }

}

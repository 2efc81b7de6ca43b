/*
 * Binds a list of strings to horizontally scrolled items, putting each string in a name label. The
 * list comes in through setData, which must be called before the adapter is attached, because item
 * count and binding read it directly. Each holder looks up its label and image views once when
 * created.
 */
package com.calvivia.messenger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivia.messenger.R;

import java.util.List;

/**
 * Adapter for RecyclerView in Horizontal layout.
 */
public class HorizontalRVAdapter extends RecyclerView.Adapter<HorizontalRVAdapter.ItemViewHolder> {

    private static final String TAG = "HorizontalRVAdapter";

    private List<String> mDataList;
    /**
     * Starts at -1 until setRowIndex sets it.
     */
    private int mRowIndex = -1;

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView text;
        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            Log.d(TAG, "ItemViewHolder() called with: itemView = [" + itemView + "]");
            text = (TextView) itemView.findViewById(R.id.nameTxt);
            imageView = (ImageView) itemView.findViewById(R.id.roundedImageView);
        }
    }

    public void setData(List<String> data) {
        Log.d(TAG, "setData() called with: data = [" + data + "]");
        // Compares by reference, so passing the same list object again, even with changed
        // contents, triggers no refresh.
        if(mDataList != data) {
            mDataList = data;
            notifyDataSetChanged();
        }
    }

    public void setRowIndex(int index) {
        Log.d(TAG, "setRowIndex() called with: index = [" + index + "]");
        mRowIndex = index;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        Log.d(TAG, "onCreateViewHolder() called with: parent = [" + parent + "], viewType = [" + viewType + "]");
        Context context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.discovery_item_1, parent, false);

        ItemViewHolder item = new ItemViewHolder(view);
        return item;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder,
                                 int position) {
        Log.d(TAG, "onBindViewHolder() called with: rawHolder = [" + holder + "], position = [" + position + "]");
        holder.text.setText(mDataList.get(position));
        // The tag holds the bound position, so it can be read back from the row view later.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount() called");
        return mDataList.size();
    }

}

/*
 * Binds a list of strings to a grid, shows each one in a text view and reports the tapped string
 * to a GridViewTestListener.
 */
package com.calvivia.messenger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.listener.GridViewTestListener;

import java.util.List;

public class GridViewTestAdapter extends BaseAdapter {

    private List<String> items;
    private GridViewTestListener listener;

    public GridViewTestAdapter(List<String> items, GridViewTestListener listener) {
        // The list is kept by reference, so later changes by the caller show once the adapter is
        // notified.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        if (vi == null) {
            vi = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_test_item, viewGroup, false);
        }
        final String item = items.get(i);
        ((TextView) vi.findViewById(R.id.gridItemNameTxt)).setText(item);
        // The listener is set again on every bind, so a recycled cell reports the item it now
        // shows, not the one it was inflated for.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(item);
            }
        });
        return vi;
    }
}

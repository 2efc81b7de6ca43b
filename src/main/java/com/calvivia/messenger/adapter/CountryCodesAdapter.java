/*
 * Shows country codes in a list view, each row with the country name and its code prefixed by "+",
 * and reports the tapped row's CountryCode through CountryCodesCallback.onCountrySelected. The
 * inflater comes from AppController's application context. Rows are recycled through a ViewHolder
 * that is set as the view's tag at the end of getView.
 */
package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.listener.CountryCodesCallback;
import com.calvivia.messenger.model.CountryCode;

import java.util.List;

public class CountryCodesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CountryCode> countryCodes;
    private CountryCodesCallback callback;
    Activity activity;
    private Context context;
    private static final String TAG = CountryCodesAdapter.class.getSimpleName();


    public CountryCodesAdapter(Activity activity, List<CountryCode> countryCodes, CountryCodesCallback callback) {
        this.activity = activity;
        this.countryCodes = countryCodes;
        this.callback = callback;
        inflater = (LayoutInflater) AppController.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return countryCodes.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the index, not the CountryCode.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        View vi = view;
        final CountryCode countryCode = countryCodes.get(i);
        if (view == null) {
            vi = inflater.inflate(R.layout.country_list_item, null);
            holder = new ViewHolder();
            holder.countryNameTxtView = (TextView) vi.findViewById(R.id.countryNameTxt);
            holder.countryCodeTxtView = (TextView) vi.findViewById(R.id.countryCodeTxt);
        } else {
            // A recycled view carries the holder attached by setTag at the end of an earlier
            // getView call.
            holder = (ViewHolder) vi.getTag();
        }
        holder.countryNameTxtView.setText(countryCode.getName());
        // A code of 12 is shown as "+12".
        holder.countryCodeTxtView.setText("+" + countryCode.getCode());
        // Set on every bind so a recycled row reports the country it now shows, not the one it was
        // built for.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCountrySelected(countryCode);
            }
        });


        vi.setTag(holder);
        return vi;
    }

    private class ViewHolder {
        TextView countryNameTxtView, countryCodeTxtView;
        int position;
    }

}

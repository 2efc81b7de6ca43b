package com.calvivia.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.listener.OnAudioSelectedListener;
import com.calvivia.messenger.model.Audio;

import java.util.ArrayList;
import java.util.Locale;

public class AudioAdapter extends BaseAdapter {

    private static final String TAG = "AudioAdapter";
    Context context;
    LayoutInflater inflater;
    ArrayList<Audio> audios;
    Activity activity;
    SessionManager sessionManager;
    OnAudioSelectedListener callback;

    public AudioAdapter(Activity activity, Context context, ArrayList<Audio> audios, OnAudioSelectedListener callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;
        this.audios = audios;
        sessionManager = new SessionManager(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public int getCount() {
        return audios.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        final ViewHolder holder;
        if(convertView==null) {
            vi = inflater.inflate(R.layout.item_send_audio, null);
            holder=new ViewHolder();

            holder.txtTime =  vi.findViewById(R.id.txt_audio_time);
            holder.txtName =  vi.findViewById(R.id.txt_audio_name);
            holder.txtType =  vi.findViewById(R.id.txt_audio_type);

            vi.setTag(holder);

        } else {
            holder=(ViewHolder)vi.getTag();
        }

        final Audio audio = audios.get(position);
        holder.txtName.setText(audio.getSongTitle());
        holder.txtTime.setText(convertTimestampToTime(audio.getSongDuration()));
        holder.txtType.setText(audio.getSongType());
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAudioSelected(audio.getSongData());
            }
        });

        vi.setTag(holder);
        return vi;
    }

    private class ViewHolder{
        TextView txtName;
        TextView txtType,txtPath,txtTime,txtFrom;
        int position;
    }

    public String convertTimestampToTime(String time){

        Integer timeInt = Integer.valueOf(time) / 1000;

        // Minutes and seconds of the length itself: a calendar would add the time zone and drop the hours.
        String date = String.format(Locale.ENGLISH, "%02d:%02d", timeInt / 60, timeInt % 60);

        return date;

    }
}

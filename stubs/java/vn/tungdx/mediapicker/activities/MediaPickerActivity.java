/*
 * Stand-in for the MediaPicker library (not served here): lists the device's videos from
 * MediaStore in a ListView built in code and returns the picked file path(s) as RESULT_OK extras.
 */
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

public class MediaPickerActivity extends Activity {

    private static final String EXTRA_MULTI = "mediapicker_multi";
    private static final String EXTRA_PATHS = "mediapicker_paths";

    private final ArrayList<String> paths = new ArrayList<>();
    private ListView listView;

    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        // Only the multi-video switch reaches the picker, so every other MediaOptions setting is
        // dropped and the list shows videos even when selectVideo was never called; the
        // MediaPicker library's options also cover picking photos, which this stub does not offer.
        intent.putExtra(EXTRA_MULTI, options.canSelectVideo() && options.canSelectMultiVideo());
        activity.startActivityForResult(intent, requestCode);
    }

    public static ArrayList<MediaItem> getMediaItemSelected(Intent data) {
        if (data == null || data.getStringArrayListExtra(EXTRA_PATHS) == null) {
            return null;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String path : data.getStringArrayListExtra(EXTRA_PATHS)) {
            items.add(new MediaItem(path));
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean multi = getIntent().getBooleanExtra(EXTRA_MULTI, false);

        ArrayList<String> names = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        paths.add(path);
                        names.add(cursor.getString(1) != null ? cursor.getString(1) : path);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, multi
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, names));
        if (multi) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> picked = new ArrayList<>();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < paths.size(); i++) {
                        if (checked.get(i)) {
                            picked.add(paths.get(i));
                        }
                    }
                    finishWith(picked);
                }
            });
            root.addView(done, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<String> picked = new ArrayList<>();
                    picked.add(paths.get(position));
                    finishWith(picked);
                }
            });
        }
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void finishWith(ArrayList<String> picked) {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_PATHS, picked));
        }
        finish();
    }
}

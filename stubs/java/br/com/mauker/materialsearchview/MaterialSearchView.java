/*
 * Stand-in for the MaterialSearchView library (not served here): a hidden overlay with a query
 * field and a list of suggestions (the queries submitted before, filtered by the current text),
 * built in code. Text changes and submits go to the OnQueryTextListener.
 */
package br.com.mauker.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Typing filters the suggestion adapter and reports each change to a set listener; an editor
 * action or setQuery with submit set moves a non-blank query to the top of the suggestions, then
 * reports the submit. closeSearch clears any text first, so a set listener sees a change to an
 * empty query before the view is hidden.
 */
public class MaterialSearchView extends FrameLayout {

    private final EditText queryField;
    private final ListView suggestionList;
    private final ArrayAdapter<String> suggestions;
    private OnQueryTextListener listener;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        queryField = new EditText(context);
        queryField.setSingleLine(true);
        queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                suggestions.getFilter().filter(s);
                if (listener != null) {
                    listener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action submits, whatever its id, and is reported as handled.
                submit();
                return true;
            }
        });

        suggestions = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        suggestionList = new ListView(context);
        suggestionList.setAdapter(suggestions);

        content.addView(queryField, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(suggestionList, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void openSearch() {
        setVisibility(VISIBLE);
        queryField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(queryField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void closeSearch() {
        if (queryField.length() > 0) {
            queryField.setText("");
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
        }
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    public void setQuery(CharSequence query, boolean submit) {
        queryField.setText(query);
        if (query != null) {
            queryField.setSelection(queryField.length());
        }
        if (submit) {
            submit();
        }
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestionList.setOnItemClickListener(listener);
    }

    public String getSuggestionAtPosition(int position) {
        return suggestions.getItem(position);
    }

    private void submit() {
        String query = queryField.getText().toString();
        if (query.trim().isEmpty()) {
            return;
        }
        // A submitted query becomes a suggestion; the adapter keeps the full list behind its filter.
        suggestions.remove(query);
        suggestions.insert(query, 0);
        if (listener != null) {
            listener.onQueryTextSubmit(query);
        }
    }
}

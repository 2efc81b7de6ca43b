/*
 * addSection records each section with its message list. notifyDataSetChanged flattens them into
 * mDataArrayList, the same list instance the adapter was built with, then redraws. The adapter
 * reports header toggles back through onSectionStateChanged, which stores the state and rebuilds,
 * and nothing shows until notifyDataSetChanged follows the added sections.
 */
package com.calvivia.messenger.expandablegridview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calvivia.messenger.listener.MediaInteractionListener;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the sectioned media grid of a group chat: sections in the order they are added, each
 * followed by its messages while it is expanded.
 */
public class GroupSectionedExpandableLayoutHelper implements SectionStateChangeListener {

    /**
     * Section defines no equals, so each addSection call adds a new key, even for a name already
     * present.
     */
    private LinkedHashMap<Section, ArrayList<Message>> mSectionDataMap = new LinkedHashMap<>();

    /**
     * Shared with the adapter and refilled in place; assigning a new list would leave the adapter
     * drawing the old one.
     */
    private ArrayList<Object> mDataArrayList = new ArrayList<>();

    private GroupSectionedExpandableGridAdapter mSectionedExpandableGridAdapter;

    public GroupSectionedExpandableLayoutHelper(Context context, List<GroupMember> groupMembers, RecyclerView recyclerView,
                                                MediaInteractionListener itemClickListener, int gridSpanCount) {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, gridSpanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        mSectionedExpandableGridAdapter = new GroupSectionedExpandableGridAdapter(context, mDataArrayList,
                groupMembers, gridLayoutManager, itemClickListener, this);
        recyclerView.setAdapter(mSectionedExpandableGridAdapter);
    }

    public void notifyDataSetChanged() {
        generateDataList();
        mSectionedExpandableGridAdapter.notifyDataSetChanged();
    }

    public void addSection(String section, ArrayList<Message> items) {
        mSectionDataMap.put(new Section(section), items);
    }

    private void generateDataList() {
        // Example: section A expanded with 3 messages and B collapsed with 2 give [A, a1, a2, a3,
        // B], 5 entries.
        mDataArrayList.clear();
        for (Map.Entry<Section, ArrayList<Message>> entry : mSectionDataMap.entrySet()) {
            Section key = entry.getKey();
            mDataArrayList.add(key);
            if (key.isExpanded) {
                mDataArrayList.addAll(entry.getValue());
            }
        }
    }

    @Override
    public void onSectionStateChanged(Section section, boolean isOpen) {
        section.isExpanded = isOpen;
        notifyDataSetChanged();
    }
}

/*
 * Drives the discovery screens under Robolectric. The first test launches TestActivity and finds
 * the category row whose name reads "Second". It checks the first three item names in that row's
 * horizontal list, taps its all link and expects TestActivity2 to show "Second" in its header. The
 * second test launches TestActivity2 with a "title" extra, checks that the grid adapter holds 24
 * items and the first three cell names, and taps the second cell. It then expects a
 * CustomDiscoveryDialogClass dialog to show and to close on its close button.
 */
package com.calvivia.messenger;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calvivia.messenger.activity.TestActivity;
import com.calvivia.messenger.activity.TestActivity2;
import com.calvivia.messenger.view.CustomDiscoveryDialogClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The discovery screens: categories with a row of items each, and one category's grid of items. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Test
    public void categoriesShowTheirItemsAndAllOpensTheCategory() {
        TestActivity categories = Screens.launch(TestActivity.class, null);
        // Only rows the RecyclerView has already laid out are scanned; if no laid-out row reads
        // "Second", second stays null and the test stops on a NullPointerException at the next
        // lookup.
        RecyclerView list = categories.findViewById(R.id.verticalRecyclerView);
        View second = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Second".contentEquals(((TextView) row.findViewById(R.id.categoryNameTxt)).getText())) {
                second = row;
            }
        }
        // subList(0, 3) needs at least three laid-out items in the row, and only those first three
        // names are compared.
        assertEquals(Arrays.asList("First", "Second", "Third"),
                texts(second.findViewById(R.id.horizontal_list), R.id.nameTxt).subList(0, 3));

        second.findViewById(R.id.allTxt).performClick();

        TestActivity2 grid = Screens.next(TestActivity2.class);
        assertEquals("Second", ((TextView) grid.findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void gridShowsTheItemsAndAPickOpensItsDetails() {
        TestActivity2 grid = Screens.launch(TestActivity2.class,
                new Intent(Screens.app(), TestActivity2.class).putExtra("title", "Third"));
        GridView items = grid.findViewById(R.id.discoveryItemList);
        // getCount counts every adapter item, while texts reads only the cells the grid has
        // created, so the name check looks at just the first three.
        assertEquals(24, items.getAdapter().getCount());
        assertEquals(Arrays.asList("First", "Second", "Third"), texts(items, R.id.gridItemNameTxt).subList(0, 3));

        // Child index 1 is the second laid-out cell, the one reading "Second".
        items.getChildAt(1).performClick();

        // getLatestDialog gives the most recently created dialog, so the tap itself must have
        // built and shown the details dialog.
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof CustomDiscoveryDialogClass);
        assertTrue(details.isShowing());
        details.findViewById(R.id.discoveryCloseBtn).performClick();
        assertFalse(details.isShowing());
    }

    /** The texts of the given view in each child the list has laid out, in order. */
    private static List<String> texts(View list, int id) {
        // The cast means a view that is not a ViewGroup throws ClassCastException, and each child
        // must hold a TextView with the given id, or the chained call throws on null.
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}

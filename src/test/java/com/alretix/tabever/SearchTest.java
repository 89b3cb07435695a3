/*
 * Tests the Search tab's form and its searches, using four notes in two notebooks and three tags
 * from seed, or 150 untagged notes for paging. It checks the notebook spinner, tag sorting and
 * section toggles, and filtering by word, to-do option, notebook and tag. It also checks the jump
 * to the List tab with its offset text, paging by 100, and a SearchFragment added on its own that
 * fills its own list page.
 */
package com.alretix.tabever;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTest {
    Notebook work;
    Notebook home;
    Tag alpha;

    /**
     * Work is added with true and Home with false, and the tags are added out of order to test
     * sorting. Three titles contain Shopping, and one note, in Work, has shopping only in its
     * body.
     */
    private void seed() throws Exception {
        work = standIn.addNotebook("Work", true);
        home = standIn.addNotebook("Home", false);
        standIn.addTag("beta");
        alpha = standIn.addTag("Alpha");
        standIn.addTag("gamma");
        standIn.createNote(note("Shopping list", "<div><en-todo/>milk</div>", home.getGuid(), alpha.getGuid()));
        standIn.createNote(note("Shopping done", "<div><en-todo checked=\"true\"/>milk</div>", home.getGuid(), alpha.getGuid()));
        standIn.createNote(note("Meeting", "<div>shopping after</div>", work.getGuid(), alpha.getGuid()));
        standIn.createNote(note("Shopping", "<div><en-todo/>bread</div>", home.getGuid()));
    }

    /**
     * Joins the toggle labels with spaces so their order can be compared as one string.
     */
    private static String tagNames(ViewGroup box) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            names.append(((ToggleButton) box.getChildAt(i)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private String offsetCounter() {
        return ((TextView) activity.lf.fragmentView.findViewById(R.id.note_offset_counter)).getText().toString();
    }

    @Test
    public void searchTabShowsNotebooksTagsAndToggles() throws Exception {
        seed();
        launchSignedIn();
        View form = activity.csf.fragmentView;
        Spinner notebooks = form.findViewById(R.id.notebook_spinner);
        // The ---- entry at 0 plus two notebooks; Work, at position 1, is preselected.
        assertEquals(3, notebooks.getCount());
        assertEquals("----", notebooks.getItemAtPosition(0));
        assertEquals("Home", notebooks.getItemAtPosition(2));
        assertEquals(1, notebooks.getSelectedItemPosition());

        ViewGroup tags = form.findViewById(R.id.tag_toggle_box);
        // Ascending order ignores case and puts Alpha before beta; descend reverses it and ascend
        // restores it.
        assertEquals("Alpha beta gamma", tagNames(tags));
        form.findViewById(R.id.condition_sort_descend_button).performClick();
        assertEquals("gamma beta Alpha", tagNames(tags));
        form.findViewById(R.id.condition_sort_ascend_button).performClick();
        assertEquals("Alpha beta gamma", tagNames(tags));

        // Each row pairs a section title with its input; a first tap hides the input and a second
        // shows it again.
        int[][] titlesAndInputs = {{R.id.condition_notebook, R.id.notebook_spinner},
                {R.id.condition_todo, R.id.todo_spinner}, {R.id.condition_tag, R.id.tag_toggle_box}};
        for (int[] pair : titlesAndInputs) {
            form.findViewById(pair[0]).performClick();
            assertEquals(View.GONE, form.findViewById(pair[1]).getVisibility());
            form.findViewById(pair[0]).performClick();
            assertEquals(View.VISIBLE, form.findViewById(pair[1]).getVisibility());
        }
    }

    @Test
    public void searchByWordTodoNotebookAndTagFillsListTab() throws Exception {
        seed();
        launchSignedIn();
        View form = activity.csf.fragmentView;
        ((Spinner) form.findViewById(R.id.todo_spinner)).setSelection(3);
        ((Spinner) form.findViewById(R.id.notebook_spinner)).setSelection(2);
        // With to-do option 3, notebook position 2 (Home) and only Alpha on, only Shopping list
        // matches shop, out of the two Alpha-tagged Shopping notes in Home.
        for (int i = 0; i < 3; i++) {
            ToggleButton toggle = (ToggleButton) ((ViewGroup) form.findViewById(R.id.tag_toggle_box)).getChildAt(i);
            toggle.setChecked(toggle.getText().equals("Alpha"));
        }
        search("shop");

        // A search moves the activity to tab 1, List, where the offset text reads first-last /
        // total.
        assertEquals(1, activity.tabLayout.getSelectedTabPosition());
        assertEquals("1-1 / 1", offsetCounter());
        assertEquals("Shopping list", card(0).titleText.getText().toString());
        // One count-down from 200 for the search.
        assertEquals(199, PreferenceHandle.getCounter());
    }

    @Test
    public void emptyWordFindsEveryNote() throws Exception {
        seed();
        launchSignedIn();
        ((Spinner) activity.csf.fragmentView.findViewById(R.id.notebook_spinner)).setSelection(0);
        search("");
        assertEquals("1-4 / 4", offsetCounter());
    }

    @Test
    public void forwardAndBackwardPageByHundred() throws Exception {
        // 150 notes make one full page of 100 and a second page of 50.
        for (int i = 0; i < 150; i++) {
            standIn.createNote(note("Note " + i, "<div>text</div>", null));
        }
        launchSignedIn();
        search("");
        assertEquals("1-100 / 150", offsetCounter());
        // Newest first, so the last note created leads.
        assertEquals("Note 149", card(0).titleText.getText().toString());

        // Forward shows the rest, led by Note 49. A second forward on the last page keeps the same
        // range, yet click still needs a count-down, so a search runs again.
        click(activity.lf.fragmentView, R.id.forward_button);
        assertEquals("101-150 / 150", offsetCounter());
        assertEquals("Note 49", card(0).titleText.getText().toString());
        click(activity.lf.fragmentView, R.id.forward_button);
        assertEquals("101-150 / 150", offsetCounter());

        // Backward returns to the first page.
        click(activity.lf.fragmentView, R.id.backward_button);
        assertEquals("1-100 / 150", offsetCounter());
    }

    @Test
    public void searchFragmentFillsItsOwnListPage() throws Exception {
        seed();
        launchSignedIn();
        SearchFragment searchFragment = new SearchFragment();
        // Added on its own, outside the main tabs, so it must use its own lf list page; the wait
        // covers that page's view being created.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, searchFragment).commitNow();
        waitFor(() -> searchFragment.lf != null && searchFragment.lf.fragmentView != null);

        // With Work preselected and an empty word only Meeting matches, so its own list shows one
        // card; its inner tab moves to 1 while the activity's tabs stay at 0.
        click(searchFragment.getView(), R.id.search_button);
        TabLayout tabs = searchFragment.getView().findViewById(R.id.search_tab_layout);
        assertEquals(1, tabs.getSelectedTabPosition());
        RecyclerView list = searchFragment.lf.fragmentView.findViewById(R.id.recyle_viewer);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, activity.tabLayout.getSelectedTabPosition());

        // Detach and attach rebuild the view, so the tab layout is looked up again, and a new
        // search must still move this fragment's own tab.
        activity.getSupportFragmentManager().beginTransaction().detach(searchFragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(searchFragment).commitNow();
        tabs = searchFragment.getView().findViewById(R.id.search_tab_layout);
        tabs.getTabAt(0).select();
        click(searchFragment.getView(), R.id.search_button);
        assertEquals(1, tabs.getSelectedTabPosition());
    }
}

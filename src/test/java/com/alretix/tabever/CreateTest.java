/*
 * Drives the Create tab, hosted by OuterCreateFragment, against the notes kept in standIn. One
 * test fills and sends the form and checks the stored title, escaped ENML, notebook, tag and
 * counter. It then waits for the host to swap in a fresh, empty form. Another sends a form with no
 * title and checks that the failure leaves the form, its text and the counter as they were. The
 * last recreates the activity and checks that only one form and one form view exist.
 */
package com.alretix.tabever;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CreateTest extends AppTest {

    /**
     * Looked up on every call, because recreating the activity gives a new host instance.
     */
    private OuterCreateFragment outer() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OuterCreateFragment) {
                return (OuterCreateFragment) f;
            }
        }
        throw new AssertionError("no Create tab");
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void createStoresNoteAndShowsFreshForm() throws Exception {
        standIn.addNotebook("Work", true);
        Notebook home = standIn.addNotebook("Home", false);
        standIn.addTag("x");
        Tag y = standIn.addTag("y");
        launchSignedIn();
        CreateFragment form = outer().createFragment;
        View view = form.fragmentView;
        // launchSignedIn waits only for the Search form, so the Create form's own spinner and
        // toggles are awaited here.
        waitFor(() -> filled(view, R.id.create_notebook_spinner, R.id.create_tag_toggle_box));
        type(view, R.id.create_title, "Plan");
        // The < and & in the text check the escaping asserted below. The next lines pick spinner
        // position 2, Home, after ---- and Work, and toggle 1, y, since toggles are sorted by
        // name.
        type(view, R.id.create_text, "a < b\nc & d");
        ((Spinner) view.findViewById(R.id.create_notebook_spinner)).setSelection(2);
        ((ToggleButton) ((ViewGroup) view.findViewById(R.id.create_tag_toggle_box)).getChildAt(1)).setChecked(true);
        // click returns only after the counter drops in onSuccess, so the note is stored by the
        // next line.
        click(view, R.id.create_button);

        // Asks for at most one note, which is the only one in standIn.
        Note stored = standIn.getNote(standIn.findNotesMetadata(new NoteFilter(), 0, 1, null).getNotes().get(0).getGuid());
        assertEquals("Plan", stored.getTitle());
        assertTrue(stored.getContent().endsWith("<en-note><div>a &lt; b</div><div>c &amp; d</div></en-note>"));
        assertEquals(home.getGuid(), stored.getNotebookGuid());
        assertEquals(Collections.singletonList(y.getGuid()), stored.getTagGuids());
        assertEquals(199, PreferenceHandle.getCounter());

        // The host swaps forms after the success callback; waiting for a new instance that has a
        // view avoids reading the old form.
        waitFor(() -> outer().createFragment != form && outer().createFragment.fragmentView != null);
        ViewGroup box = activity.findViewById(R.id.outer_box);
        // The box must hold just the new form's view, so the old view was removed rather than left
        // beside it.
        assertEquals(1, box.getChildCount());
        assertSame(outer().createFragment.fragmentView, box.getChildAt(0));
        assertEquals("", ((EditText) box.findViewById(R.id.create_title)).getText().toString());
    }

    @Test
    public void emptyTitleIsRefusedAndFormKept() throws Exception {
        launchSignedIn();
        CreateFragment form = outer().createFragment;
        type(form.fragmentView, R.id.create_text, "kept");
        // Tapped directly, not through click, because a failed send does not count down and click
        // would time out.
        form.fragmentView.findViewById(R.id.create_button).performClick();
        String error = activity.getString(R.string.create_error);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        assertSame(form, outer().createFragment);
        assertEquals("kept", ((EditText) form.fragmentView.findViewById(R.id.create_text)).getText().toString());
        assertEquals(200, PreferenceHandle.getCounter());
        assertEquals(0, standIn.findNotesMetadata(new NoteFilter(), 0, 1, null).getTotalNotes());
    }

    @Test
    public void recreatedActivityShowsOneForm() {
        launchSignedIn();
        // controller.get returns the recreated activity, so the field is refreshed before outer is
        // used.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> outer().createFragment != null && outer().createFragment.fragmentView != null);
        // Counts CreateFragment instances in the manager; a recreated activity must not end up
        // with both a restored form and a newly made one.
        int forms = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            forms += f instanceof CreateFragment ? 1 : 0;
        }
        assertEquals(1, forms);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.outer_box)).getChildCount());
    }
}

/*
 * Covers note cards on the List tab and NoteHandle's to-do rules. openTodoNote stores a plain note
 * and a tagged note with to-dos and one image resource, searches, and opens the newest card. The
 * counter goes from 200 at launch to 199 after the search and 198 after the open, and an update
 * takes it to 197. The tests check what an opened card shows, that reopening reuses loaded content
 * and that changed boxes are written back. They also check the parse, clean and rewrite steps on
 * raw ENML, how failures are shown, and that a load ending after the activity is destroyed still
 * counts down.
 */
package com.alretix.tabever;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NoteTest extends AppTest {
    /**
     * Three lines: a checked to-do, an unchecked to-do whose label holds an escaped ampersand, and
     * a line with no to-do.
     */
    static final String TODOS = "<div><en-todo checked=\"true\"/>milk</div><div><en-todo/>eggs &amp; ham</div><div>plain</div>";
    /**
     * The note as createNote returned it, holding the GUID and the exact content compared against
     * later.
     */
    Note todoNote;

    /** Opens the card of the only note with to-dos, and returns its view holder. */
    private ListFragment.myRecyleViewHolder openTodoNote() throws Exception {
        Notebook home = standIn.addNotebook("Home", true);
        Tag a = standIn.addTag("a");
        Tag b = standIn.addTag("b");
        standIn.createNote(note("Plain", "<div>nothing to do</div>", home.getGuid()));
        Note note = note("Todo", TODOS, home.getGuid(), a.getGuid(), b.getGuid());
        // One PNG resource, so the opened card should show one thumbnail.
        Resource resource = new Resource();
        resource.setGuid("res-1");
        resource.setMime("image/png");
        note.setResources(Collections.singletonList(resource));
        todoNote = standIn.createNote(note);
        launchSignedIn();
        search("");
        ListFragment.myRecyleViewHolder card = card(0);
        // click waits for the open's count-down, which takes the counter to 198.
        click(card.itemView, R.id.recycle_card);
        return card;
    }

    /**
     * Only CheckBox children count, whatever else the layout holds.
     */
    private static List<CheckBox> boxes(LinearLayout all) {
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < all.getChildCount(); i++) {
            if (all.getChildAt(i) instanceof CheckBox) {
                boxes.add((CheckBox) all.getChildAt(i));
            }
        }
        return boxes;
    }

    @Test
    public void openingCardShowsNoteOnce() throws Exception {
        ListFragment.myRecyleViewHolder card = openTodoNote();
        assertEquals(198, PreferenceHandle.getCounter());
        // The flexbox holds one disabled chip for each of the note's two tags, a then b.
        assertEquals(2, card.flexboxLayout.getChildCount());
        ToggleButton chip = (ToggleButton) card.flexboxLayout.getChildAt(1);
        assertEquals("b", chip.getText().toString());
        assertFalse(chip.isEnabled());
        assertEquals("  Home", card.notebookText.getText().toString());
        // The raw ENML, tags and entities included, is shown unchanged.
        assertEquals(todoNote.getContent(), card.originalText.getText().toString());
        List<CheckBox> boxes = boxes(card.recycleAllLinearLayout);
        assertEquals(2, boxes.size());
        // Labels are the text after each to-do with entities decoded, so eggs &amp; ham shows as
        // eggs & ham.
        assertEquals("milk", boxes.get(0).getText().toString());
        assertTrue(boxes.get(0).isChecked());
        assertEquals("eggs & ham", boxes.get(1).getText().toString());
        assertFalse(boxes.get(1).isChecked());
        assertEquals(View.VISIBLE, card.updateButton.getVisibility());
        LinearLayout thumbnails = card.itemView.findViewById(R.id.thumbnail_layout);
        waitFor(() -> thumbnails.getChildCount() == 1);

        // Close then reopen; the counter stays at 198 and there are still two boxes, so reopening
        // reuses what was loaded and adds no boxes.
        card.recycleCardView.performClick();
        card.recycleCardView.performClick();
        waitFor(() -> true); // lets a fetch, if one were started, come back
        assertEquals(198, PreferenceHandle.getCounter());
        assertEquals(2, boxes(card.recycleAllLinearLayout).size());
        card.recycleCardView.performClick();

        ListFragment.myRecyleViewHolder plain = card(1);
        click(plain.itemView, R.id.recycle_card);
        // Plain has no to-do, so its card offers no update.
        assertEquals(View.GONE, plain.updateButton.getVisibility());
    }

    @Test
    public void updateWritesChangedTodos() throws Exception {
        ListFragment.myRecyleViewHolder card = openTodoNote();
        List<CheckBox> boxes = boxes(card.recycleAllLinearLayout);
        // Both boxes are flipped, so both to-dos must be rewritten.
        boxes.get(0).setChecked(false);
        boxes.get(1).setChecked(true);
        click(card.itemView, R.id.recycle_update_button);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(197, PreferenceHandle.getCounter());
        Note stored = standIn.getNote(todoNote.getGuid());
        assertEquals(todoNote.getContent().replace(TODOS,
                "<div><en-todo checked=\"false\"/>milk</div><div><en-todo checked=\"true\"/>eggs &amp; ham</div><div>plain</div>"),
                stored.getContent());
        assertEquals("Todo", stored.getTitle());
        assertEquals(todoNote.getTagGuids(), stored.getTagGuids());
    }

    @Test
    public void parseAndRewriteRules() {
        NoteHandle handle = new NoteHandle();
        // Mixes a bare to-do, checked true and checked false, a br and a div as line ends, and
        // escaped angle brackets.
        String content = "<en-note>a<en-todo/>one<br/>b <en-todo checked=\"true\"/>two<div><en-todo checked=\"false\"/>three &lt;x&gt;</div></en-note>";
        List<Integer> positions = new ArrayList<>();
        List<String> types = new ArrayList<>();
        List<Boolean> checked = new ArrayList<>();
        assertTrue(handle.parseOriginalContentTodo(content, positions, types, checked));
        // Positions are offsets of each tag's opening bracket in the raw content.
        assertEquals(content.indexOf("<en-todo/>"), (int) positions.get(0));
        assertEquals("<en-todo checked=\"true\"/>", types.get(1));
        // checked=false counts as unchecked, since only checked=true matches.
        assertEquals("[false, true, false]", checked.toString());

        LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
        // cleanNote gives a, marker, one, a line break, then b, checked marker, two, marker, three
        // <x>, because an opening div adds no break. handleTodo ends each label at the next
        // marker, so the labels are one, two and three <x>.
        List<CheckBox> boxes = handle.handleTodo(handle.cleanNote(content), RuntimeEnvironment.getApplication(), container);
        assertEquals(3, container.getChildCount());
        assertEquals("one", boxes.get(0).getText().toString());
        assertEquals("three <x>", boxes.get(2).getText().toString());
        assertTrue(boxes.get(1).isChecked());

        // Box 1 keeps its parsed state and is left alone. The others are rewritten from last to
        // first, so earlier positions stay valid as tag lengths change.
        boxes.get(0).setChecked(true);
        boxes.get(2).setChecked(true);
        assertEquals("<en-note>a<en-todo checked=\"true\"/>one<br/>b <en-todo checked=\"true\"/>two<div><en-todo checked=\"true\"/>three &lt;x&gt;</div></en-note>",
                handle.todoChangeCheck(content, boxes, positions, types, checked));

        // No to-do gives false.
        assertFalse(handle.parseOriginalContentTodo("<en-note>no to-do</en-note>", new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
    }

    @Test
    public void failedUpdateAndLoadAreShownAndLoadIsTriedAgain() throws Exception {
        ListFragment.myRecyleViewHolder card = openTodoNote();
        card.recycleCardView.performClick();
        ListFragment.myRecyleViewHolder plain = card(1);
        // From here every request to the service fails.
        standIn.stop();
        // A failed update shows update_error and does not count down, so the counter stays at 198.
        card.updateButton.performClick();
        String updateError = activity.getString(R.string.update_error);
        waitFor(() -> updateError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(198, PreferenceHandle.getCounter());

        // The plain card was never loaded, so tapping it tries a load, which fails with
        // load_error.
        plain.recycleCardView.performClick();
        String loadError = activity.getString(R.string.load_error);
        waitFor(() -> loadError.equals(ShadowToast.getTextOfLatestToast()));
        // The next two taps must give exactly one more toast, so a failed load is tried again
        // rather than treated as done.
        int toasts = ShadowToast.shownToastCount();
        plain.recycleCardView.performClick();
        plain.recycleCardView.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
    }

    @Test
    public void noteArrivingAfterTheScreenIsLeftStillCounts() throws Exception {
        standIn.addNotebook("Home", true);
        standIn.createNote(note("Plain", "<div><en-todo/>one</div>", null));
        launchSignedIn();
        search("");
        // Tapped, not clicked, so the test does not wait for the load before the activity is
        // destroyed.
        card(0).recycleCardView.performClick();
        controller.pause().stop().destroy();
        // The counter still reaches 198, 200 less the search and the open, after the activity is
        // gone.
        waitFor(() -> PreferenceHandle.getCounter() == 198);
    }
}

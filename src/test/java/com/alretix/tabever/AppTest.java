package com.alretix.tabever;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.alretix.tabever.standin.EvernoteStandIn;
import com.evernote.client.android.EvernoteSignInStandIn;
import com.evernote.edam.type.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the Evernote stand-in for each test and the app from MainActivity, signed in to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    EvernoteStandIn standIn;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIn() throws Exception {
        standIn = EvernoteStandIn.start();
        // Robolectric keeps static fields from one test to the next.
        NotebookHandle.alreadyDone = false;
        TagHandle.alreadyDone = false;
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    void launchSignedIn() {
        EvernoteSignInStandIn.signIn(RuntimeEnvironment.getApplication(), standIn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.csf != null && filled(activity.csf.fragmentView, R.id.notebook_spinner, R.id.tag_toggle_box));
    }

    /** True once a form's notebook spinner and tag toggles are filled from the stand-in. */
    boolean filled(View form, int notebookSpinner, int tagBox) {
        return form != null && ((Spinner) form.findViewById(notebookSpinner)).getAdapter() != null
                && ((ViewGroup) form.findViewById(tagBox)).getChildCount() == standIn.listTags().size();
    }

    /** Runs the main looper, where the SDK posts its callbacks, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Types the word and taps search on the Search tab; returns when the result has arrived. */
    void search(String word) {
        ((EditText) activity.csf.fragmentView.findViewById(R.id.searchWord)).setText(word);
        click(activity.csf.fragmentView, R.id.search_button);
    }

    /** Taps the view and waits for the count-down that ends each search, open and update. */
    static void click(View parent, int id) {
        int counter = PreferenceHandle.getCounter();
        parent.findViewById(id).performClick();
        waitFor(() -> PreferenceHandle.getCounter() < counter);
    }

    ListFragment.myRecyleViewHolder card(int position) {
        RecyclerView recyclerView = activity.lf.fragmentView.findViewById(R.id.recyle_viewer);
        waitFor(() -> recyclerView.findViewHolderForAdapterPosition(position) != null);
        return (ListFragment.myRecyleViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    static Note note(String title, String body, String notebookGuid, String... tagGuids) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" + body + "</en-note>");
        note.setNotebookGuid(notebookGuid);
        note.setTagGuids(Arrays.asList(tagGuids));
        return note;
    }
}

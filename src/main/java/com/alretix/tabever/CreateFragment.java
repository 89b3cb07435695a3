/*
 * Builds the note-creation form and sends the note. onCreateView inflates the view and starts the
 * notebook and tag loads. Their results come back through onResultNotebook and onResultTag to fill
 * the spinner and toggles, and onCreateView also wires the create button to handleCreate.
 * handleCreate turns the typed text into ENML, adds the chosen notebook and tag GUIDs and sends
 * the note asynchronously through MainActivity.sNoteStoreClient. A success shows a toast, calls
 * PreferenceHandle.countDown and, if a host has set outerCallback and the fragment is still added,
 * tells the host; a failure only shows a toast.
 */
package com.alretix.tabever;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.List;

/**
 * Form that creates a note. OuterCreateFragment hosts it and replaces it after a success.
 */
public class CreateFragment extends Fragment
    implements NotebookHandle.NotebookCallback, TagHandle.TagCallback {
    /**
     * Root of the inflated form, null until onCreateView runs; the load callbacks, handleCreate
     * and the send callbacks all find their views through it.
     */
    View fragmentView;
    NotebookHandle notebookHandle;
    TagHandle tagHandle;
    /**
     * Set by the host through setOuterCallback and read only when a send succeeds, so it may stay
     * null.
     */
    OuterCallback outerCallback;

    interface OuterCallback {
        void onCreateSuccess();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated before the handles are created, because their result callbacks read
        // fragmentView.
        fragmentView = inflater.inflate(R.layout.fragment_create, container, false);

        notebookHandle = new NotebookHandle(this);
        // Only starts the load; the list arrives later in onResultNotebook, which this fragment
        // receives as the NotebookCallback.
        notebookHandle.getNotebook();

        tagHandle = new TagHandle(this);
        tagHandle.getTag();

        //setup create button
        Button createButton = fragmentView.findViewById(R.id.create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCreate();
            }
        });

        return fragmentView;
    }

    @Override
    public void onResultNotebook(List<Notebook> notebooks) {
        // handleCreate later reads the selection back from the same spinner id, so both places
        // must name create_notebook_spinner.
        notebookHandle.setNotebook(notebooks, fragmentView.getContext(), fragmentView, R.id.create_notebook_spinner);
    }

    @Override
    public void onResultTag(List<Tag> tags) {
        tagHandle.setTag(fragmentView.findViewById(R.id.create_tag_toggle_box), fragmentView.getContext(), fragmentView.getResources().getDisplayMetrics().density, true);
    }

    private void handleCreate() {
        // The title is sent as typed, even when empty; CreateTest expects the service to refuse an
        // empty title and onException to run.
        String title = ((EditText) fragmentView.findViewById(R.id.create_title)).getText().toString();
        String text = ((EditText) fragmentView.findViewById(R.id.create_text)).getText().toString();

        // The text becomes an ENML document, one div a line.
        StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>");
        // The limit -1 keeps trailing empty pieces, so text ending in a line break gives a final
        // empty div, and empty text gives one empty div. Each line is HTML-escaped: a < b, a line
        // break, then c & d becomes <div>a &lt; b</div><div>c &amp; d</div>.
        for (String line : text.split("\n", -1)) {
            content.append("<div>").append(TextUtils.htmlEncode(line)).append("</div>");
        }
        content.append("</en-note>");

        Note note = new Note();
        note.setTitle(title);
        note.setContent(content.toString());
        // "----" gives null, and the service then uses the default notebook.
        note.setNotebookGuid(notebookHandle.getSelectNotebookGuid(fragmentView, R.id.create_notebook_spinner));
        note.setTagGuids(tagHandle.getSelectTagsGuid(fragmentView, getContext()));

        // The call returns at once and the callbacks run later on the main looper, which is why
        // onSuccess checks isAdded before telling the host.
        MainActivity.sNoteStoreClient.createNoteAsync(note, new EvernoteCallback<Note>() {
            @Override
            public void onSuccess(Note result) {
                Toast.makeText(fragmentView.getContext(), R.string.create_successfully, Toast.LENGTH_SHORT).show();
                // CreateTest expects the counter to drop by one, from 200 to 199, after a success
                // and to stay at 200 after a failure.
                PreferenceHandle.countDown();
                // A form that has left the screen has no page to be replaced in.
                if (outerCallback != null && isAdded()) {
                    outerCallback.onCreateSuccess();
                }
            }

            @Override
            public void onException(Exception exception) {
                // The form keeps what was typed, so it can be sent again.
                Toast.makeText(fragmentView.getContext(), R.string.create_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * May be called any time before a send completes, since the field is read only in onSuccess.
     */
    public void setOuterCallback(OuterCallback outerCallback) {
        this.outerCallback = outerCallback;
    }
}

package com.alretix.tabever;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.google.android.flexbox.FlexboxLayout;

import java.util.Arrays;
import java.util.List;

public class ConditionSearchFragment extends Fragment
    implements NotebookHandle.NotebookCallback, TagHandle.TagCallback {
    View fragmentView;
    /**
     * Picks how handleSearch moves the page offset: ORIGINAL restarts at 0, and FORWARD and
     * BACKWARD step by MAX_NOTE.
     */
    enum offsetStatus {
      ORIGINAL,
      FORWARD,
      BACKWARD
    }

    //options
    NoteFilter noteFilter;
    NotebookHandle notebookHandle;
    TagHandle tagHandle;
    /**
     * Index of the first note of the current page; only handleSearch changes it.
     */
    int currentOffset = 0;
    /**
     * Number of notes in the last page returned.
     */
    int noteNumber = 0;
    /**
     * Total matches from the last successful response; FORWARD compares against it, so before any
     * search it is 0 and 0 + 100 < 0 fails, keeping the offset at 0.
     */
    int noteTotalNumber = 0;
    /**
     * Page size, used both as the maximum count sent to the note store and as the paging step.
     */
    public final static int MAX_NOTE = 100;

    /**
     * Receives search results; setList gets the page and its paging numbers, and showList runs
     * after every successful response, even one with a null result.
     */
    interface ChangeTabToList {
        void setList(NotesMetadataList notesMetadataList, int currentOffset, int noteNumber, int maxNote, int noteTotalNumber);
        void showList();
    }

    List<String> todoList = Arrays.asList("---", "all todo", "checked todo", "unchecked todo");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because click handlers and async callbacks look up views through it
        // later.
        fragmentView = inflater.inflate(R.layout.fragment_condition_search, container, false);

        notebookHandle = new NotebookHandle(this);
        notebookHandle.getNotebook();

        tagHandle = new TagHandle(this);
        tagHandle.getTag();

        //make search handle note filter
        noteFilter = new NoteFilter();

        //setup search button
        Button searchButton = fragmentView.findViewById(R.id.search_button);
        // A new search from this button always restarts at offset 0.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSearch(offsetStatus.ORIGINAL);
            }
        });

        //setup todo spinner
        Spinner todoSpinner = fragmentView.findViewById(R.id.todo_spinner);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.simple_spinner_layout, todoList);
        todoSpinner.setAdapter(adapter);
        todoSpinner.setSelection(0);

        //condition title set up
        View conditionButton = fragmentView.findViewById(R.id.condition_notebook);
        conditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View spinner = fragmentView.findViewById(R.id.notebook_spinner);
                if (spinner.getVisibility() == View.VISIBLE) {
                    spinner.setVisibility(View.GONE);
                } else {
                    spinner.setVisibility(View.VISIBLE);
                }
            }

        });

        conditionButton = fragmentView.findViewById(R.id.condition_todo);
        conditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View spinner = fragmentView.findViewById(R.id.todo_spinner);
                if (spinner.getVisibility() == View.VISIBLE) {
                    spinner.setVisibility(View.GONE);
                } else {
                    spinner.setVisibility(View.VISIBLE);
                }
            }

        });

        conditionButton = fragmentView.findViewById(R.id.condition_tag);
        conditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View tagBox = fragmentView.findViewById(R.id.tag_toggle_box);
                if (tagBox.getVisibility() == View.VISIBLE) {
                    tagBox.setVisibility(View.GONE);
                } else {
                    tagBox.setVisibility(View.VISIBLE);
                }
            }
        });

        // Clears the tag box, shows it and rebuilds the tags with flag true; the descend button
        // below does the same with false.
        View sortButton = fragmentView.findViewById(R.id.condition_sort_ascend_button);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlexboxLayout flex = fragmentView.findViewById(R.id.tag_toggle_box);
                flex.removeAllViews();
                flex.setVisibility(View.VISIBLE);

                tagHandle.setTag(flex, getContext(), getResources().getDisplayMetrics().density, true);
            }
        });

        sortButton = fragmentView.findViewById(R.id.condition_sort_descend_button);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlexboxLayout flex = fragmentView.findViewById(R.id.tag_toggle_box);
                flex.removeAllViews();
                flex.setVisibility(View.VISIBLE);

                tagHandle.setTag(flex, getContext(), getResources().getDisplayMetrics().density, false);
            }
        });

        return fragmentView;
    }

    private int getSelectTodoId() {
        Spinner todoSpinner = fragmentView.findViewById(R.id.todo_spinner);
        return todoSpinner.getSelectedItemPosition();
    }

    @Override
    public void onResultNotebook(List<Notebook> notebooks) {
        // Fills the notebook spinner once the notebook list arrives.
        notebookHandle.setNotebook(notebooks, fragmentView.getContext(), fragmentView, R.id.notebook_spinner);
    }

    public int getCurrentOffset() {
        return currentOffset;
    }

    public int getNoteNumber() {
        return noteNumber;
    }

    public int getNoteTotalNumber() {
        return noteTotalNumber;
    }

    @Override
    public void onResultTag(List<Tag> tags) {
        // Same flag as the ascend button. The fragment may have left its activity by now, so the
        // context comes from its view.
        tagHandle.setTag(fragmentView.findViewById(R.id.tag_toggle_box), fragmentView.getContext(), fragmentView.getResources().getDisplayMetrics().density, true);
    }

    private void handleSearch(offsetStatus status) {

        switch(status) {
            case ORIGINAL:
                currentOffset = 0;
                break;
            case FORWARD:
                // Moves forward only while a full page step stays below the last known total;
                // with total 200 and offset 100, 200 is not below 200, so the offset stays 100.
                currentOffset = (currentOffset + MAX_NOTE < noteTotalNumber)?currentOffset + MAX_NOTE:currentOffset;
                break;
            case BACKWARD:
                // Steps back one page without going negative: 150 becomes 50, and 30 becomes 0.
                currentOffset = (currentOffset >= MAX_NOTE)?currentOffset - MAX_NOTE:0;
                break;
            default: break;
        }

        // Results are ordered by update time.
        noteFilter.setOrder(NoteSortOrder.UPDATED.getValue());

        String notebookGuid = notebookHandle.getSelectNotebookGuid(fragmentView, R.id.notebook_spinner);
        List<String> tagGuids = tagHandle.getSelectTagsGuid(fragmentView, getContext());
        EditText et = fragmentView.findViewById(R.id.searchWord);
        String searchWord = et.getText().toString();
        String todoQuery = "";

        // Each prefix ends in a space so it stays a separate term from the search word.
        switch(getSelectTodoId()) {
            case 0: todoQuery = "";
                break;
            case 1: todoQuery = "todo:* ";
                break;
            case 2: todoQuery = "todo:true ";
                break;
            case 3: todoQuery = "todo:false ";
                break;
            default: todoQuery = "";
                break;
        }

        // The filter is one field reused by every search, so a null value here leaves whatever an
        // earlier search set.
        if (notebookGuid != null) {
            noteFilter.setNotebookGuid(notebookGuid);
        }
        if (tagGuids != null) {
            noteFilter.setTagGuids(tagGuids);
        }
        if (searchWord != null) {
            noteFilter.setWords(todoQuery + searchWord + "*");
        }

        NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
        // Only titles are requested with each note's metadata.
        resultSpec.setIncludeTitle(true);

        // Asks for up to MAX_NOTE notes starting at currentOffset; the answer arrives in onSuccess
        // or onException.
        MainActivity.sNoteStoreClient.findNotesMetadataAsync(noteFilter, currentOffset, MAX_NOTE, resultSpec, new EvernoteCallback<NotesMetadataList>() {
            @Override
            public void onSuccess(NotesMetadataList result) {

                if (result != null) {
                    // The counts are stored before setList so the getters passed to it return this
                    // response's values.
                    noteNumber = result.getNotesSize();
                    noteTotalNumber = result.getTotalNotes();

                    Log.i("test", "note size:"+Integer.toString(noteNumber));

                    // The callback stays null until setCallback is called, so results are dropped
                    // until then.
                    if (changeTabToList != null) {
                        changeTabToList.setList(result, getCurrentOffset(), getNoteNumber(), getMaxNote(), getNoteTotalNumber());
                    }
                }

                if (changeTabToList != null) {
                    changeTabToList.showList();
                }

                // Runs after every successful response, whether or not a result came back.
                PreferenceHandle.countDown();
            }
            @Override
            public void onException(Exception exception) {
                // Only shows a message; the offset already changed by this call is kept.
                Toast.makeText(fragmentView.getContext(), R.string.search_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Set through setCallback; while null, results are counted but not delivered.
     */
    ChangeTabToList changeTabToList;

    public void setCallback(ChangeTabToList changeTabToList) {
        this.changeTabToList = changeTabToList;
    }

    /**
     * Moves one page forward when clicked, within the last known total.
     */
    public class forwardButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handleSearch(offsetStatus.FORWARD);
        }
    }

    /**
     * Hands out a new forward listener for a view outside this fragment.
     */
    public View.OnClickListener getForwardListener() {
        return new forwardButtonListener();
    }

    /**
     * Moves one page back when clicked, stopping at offset 0.
     */
    public class backwardButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handleSearch(offsetStatus.BACKWARD);
        }
    }

    /**
     * Hands out a new backward listener for a view outside this fragment.
     */
    public View.OnClickListener getBackwardListener() {
        return new backwardButtonListener();
    }

    /**
     * Exposes the page size passed to setList.
     */
    public int getMaxNote() {
        return MAX_NOTE;
    }
}

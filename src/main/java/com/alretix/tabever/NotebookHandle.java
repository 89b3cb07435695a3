/*
 * Fetches the user's notebook list once per process into a static cache, and uses it to fill
 * spinners and to map guids to names. getNotebook calls the note store until one call succeeds;
 * later calls hand the cached list straight to the callback. setNotebook puts a "----" entry in
 * front of the names, so spinner position p matches list index p - 1, and getSelectNotebookGuid
 * applies that offset and returns null for the dash entry. getNotebookName and
 * getSelectNotebookGuid read the static cache, so a getNotebook call must have succeeded first.
 */
package com.alretix.tabever;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.type.Notebook;

import java.util.List;

public class NotebookHandle {
    /**
     * Static, so one successful fetch serves every instance until the process ends.
     */
    static boolean alreadyDone = false;
    static List<Notebook> resultList;

    /**
     * Needed by getNotebook; an instance made with the no-argument constructor leaves it null.
     */
    NotebookCallback mNotebookCallback;

    public NotebookHandle() {
    }

    public NotebookHandle(NotebookCallback notebookCallback) {
        mNotebookCallback = notebookCallback;
    }

    /**
     * Scans the whole cache, so the last matching notebook wins, and " " is returned when none
     * matches.
     */
    public String getNotebookName(String guid) {
        String name = " ";
        for (Notebook n : resultList) {
            if (n.getGuid().equals(guid)) {
                name = n.getName();
            }
        }
        return name;
    }

    // ノートブック一覧の取得結果を受け取るコールバック
    public interface NotebookCallback {
        void onResultNotebook(List<Notebook> resultList);
    }

    /**
     * The callback always receives the list, either after the first successful call or straight
     * from the cache.
     */
    public void getNotebook() {
        if (!alreadyDone) {
            MainActivity.sNoteStoreClient.listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {
                @Override
                public void onSuccess(List<Notebook> result) {
                    alreadyDone = true;
                    resultList = result;
                    mNotebookCallback.onResultNotebook(resultList);
                }

                @Override
                public void onException(Exception exception) {

                }
            });
        } else {
            mNotebookCallback.onResultNotebook(resultList);
        }
    }

    public void setNotebook(List<Notebook> notebookList, Context context, View view, int layoutID) {
        // defID stays 0, the dash entry, when no notebook is marked as default.
        int defID = 0;
        int index = 1;

        // One extra slot for the dash: 3 notebooks with the second as default give ["----", a, b,
        // c] and select position 2.
        String[] notebookNames = new String[(notebookList != null ? notebookList.size() : 0) + 1];
        notebookNames[0] = "----";

        if (notebookList != null) {
            for (Notebook n : notebookList) {
                notebookNames[index] = n.getName();
                if (n.isDefaultNotebook()) {
                    defID = index;
                }
                index++;
            }
        }
        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.simple_spinner_layout, notebookNames);
        Spinner spinner = view.findViewById(layoutID);
        spinner.setAdapter(adapter);
        spinner.setSelection(defID);
    }

    private int getSelectNotebookId(View view, int layoutID) {
        Spinner spinner = view.findViewById(layoutID);
        return spinner.getSelectedItemPosition();
    }


    /**
     * Only correct when the spinner was filled from the same list as the cache; for example,
     * position 2 returns the guid at resultList index 1.
     */
    public String getSelectNotebookGuid(View view, int layoutID) {
        return getSelectNotebookId(view, layoutID) > 0 ? resultList.get(getSelectNotebookId(view, layoutID) - 1).getGuid() : null;
    }

}

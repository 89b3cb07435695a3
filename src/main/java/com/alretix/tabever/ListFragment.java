/*
 * Shows one page of Evernote notes as expandable cards, and lets the user tick to-dos inside a
 * note and send the change back to Evernote. setList receives a fetched page, rebuilds the title
 * and guid lists and the per-page to-do arrays, and installs a fresh adapter. Tapping a card
 * expands it; on the first expansion openNote fetches the note, shows its tags, notebook name and
 * to-do check boxes, offers an update button and starts one ThumbnailTask per attached resource.
 * The adapter writes each card's position into a hidden counter text, and openNote reads it back
 * to index the arrays. setButtonListener must run before setList, and onCreateView fetches the
 * token and shard id that thumbnail requests use.
 */
package com.alretix.tabever;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.google.android.flexbox.FlexboxLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

// ノート一覧を表示するフラグメント
public class ListFragment extends Fragment {
    /**
     * Notes of the page currently shown, taken from the list passed to setList.
     */
    List<NoteMetadata> noteMetadatas;
    /**
     * Filled together with noteGuidList in makeRecycleView, so index i in both lists is the same
     * note and the same adapter position.
     */
    List<String> noteNameList;
    List<String> noteGuidList;
    NotesMetadataList notesMetadataList;
    View fragmentView;
    NoteHandle noteHandle;
    /**
     * Each of these arrays has one slot per card position on the page; a slot stays null until
     * openNote loads that card's note.
     */
    List<CheckBox>[] checkBoxArray;
    List<Boolean>[] todoCheckedArray;
    List<Integer>[] todoPositionArray;
    List<String>[] todoTypeArray;
    /**
     * Written only when the asynchronous user lookup succeeds; while it is null, ThumbnailTask
     * requests the bare host root instead of a shard path.
     */
    String shardId;
    String userToken;

    /**
     * Stored by setButtonListener and attached to the page buttons each time setList runs.
     */
    View.OnClickListener backwardListener;
    View.OnClickListener forwardListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.fragment_list, container, false);
        noteHandle = new NoteHandle();

        // サムネイル取得のためのTokenとshardIdを取得する
        userToken = MainActivity.sEvernoteSession.getAuthToken();
        // The lookup runs asynchronously, so shardId can still be null when the first thumbnails
        // are requested; a failed lookup is ignored and leaves it null.
        MainActivity.sEvernoteSession.getEvernoteClientFactory().getUserStoreClient().getUserAsync(new EvernoteCallback<User>() {
            @Override
            public void onSuccess(User user) {
                shardId = user.getShardId();
            }

            @Override
            public void onException(Exception e) {

            }
        });

        return fragmentView;
    }

    // 表示するノート情報や後ろ、前ボタンの処理を定義
    public void setList(NotesMetadataList list, int currentOffset, int noteNumber, int maxNote, int noteTotalNumber) {
        // Called for each new page of search results; it replaces all per-page state before
        // building the cards.
        notesMetadataList = list;
        noteMetadatas = notesMetadataList.getNotes();

        // New lists on every call matter because makeRecycleView only appends to them; reusing the
        // old lists would add the new page after the previous one.
        noteNameList = new ArrayList<>();
        noteGuidList = new ArrayList<>();
        // One slot for each note of a page, so positions from 0 to MAX_NOTE - 1 can be stored.
        checkBoxArray = new List[ConditionSearchFragment.MAX_NOTE];
        todoCheckedArray = new List[ConditionSearchFragment.MAX_NOTE];
        todoPositionArray = new List[ConditionSearchFragment.MAX_NOTE];
        todoTypeArray = new List[ConditionSearchFragment.MAX_NOTE];

        // レイアウト設定
        fragmentView.findViewById(R.id.no_list_text).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.forward_backward_button_layout).setVisibility(View.VISIBLE);
        // Must follow the list and array resets above, since the adapter reads noteNameList and
        // noteGuidList.
        makeRecycleView();

        // If setButtonListener has not run yet, these fields are null and the buttons get no
        // listener.
        fragmentView.findViewById(R.id.backward_button).setOnClickListener(backwardListener);
        // The range label follows: its first number is currentOffset + 1 (or currentOffset when
        // the total is 0) and its last is currentOffset + noteNumber, so offset 20, 10 notes and
        // total 35 give "21-30 / 35", and an empty first page gives "0-0 / 0".
        fragmentView.findViewById(R.id.forward_button).setOnClickListener(forwardListener);

        ((TextView) fragmentView.findViewById(R.id.note_offset_counter)).setText(Integer.toString((noteTotalNumber > 0 ? 1 : 0) + currentOffset) + "-" + Integer.toString(noteNumber + currentOffset) + " / " + Integer.toString(noteTotalNumber));
    }

    public void setButtonListener(View.OnClickListener backwardOnClickListener, View.OnClickListener forwardOnClickListener) {
        this.backwardListener = backwardOnClickListener;
        this.forwardListener = forwardOnClickListener;
    }

    // ノート一覧を表示するRecycleViewの設定
    private void makeRecycleView() {
        // Builds the vertical card list for the current page from noteMetadatas.
        RecyclerView recyclerView = fragmentView.findViewById(R.id.recyle_viewer);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Titles and guids are copied in server order, so adapter position equals index in the
        // page.
        for (NoteMetadata data : noteMetadatas) {
            noteNameList.add(data.getTitle());
            noteGuidList.add(data.getGuid());
        }

        // A new adapter each time drops every previous card, together with its expanded state and
        // load flag.
        recyclerView.setAdapter(new myRecyleAdapter());
    }

    // 展開時にノートの内容を読み込み、To-doの処理などを実施
    public void openNote(View recycleViewAllLinearLayout, FlexboxLayout flexboxLayout, TextView notebookText, TextView counterText, TextView guidText, TextView titleText) {
        // The guid and the position come back out of the hidden text views that onBindViewHolder
        // filled for this card.
        String guid = ((TextView) recycleViewAllLinearLayout.findViewById(R.id.recycle_guid)).getText().toString();
        // This position indexes the four per-page arrays; it must be below
        // ConditionSearchFragment.MAX_NOTE.
        int counter = Integer.parseInt(((TextView) recycleViewAllLinearLayout.findViewById(R.id.recycle_counter)).getText().toString());

        // Evernoteから内容を取得する
        MainActivity.sNoteStoreClient.getNoteAsync(guid, true, false, false, false, new EvernoteCallback<Note>() {
            // Runs once the note arrives with its content; the other flags leave out resource
            // bodies, but the resource list with guids is still returned.
            @Override
            public void onSuccess(Note result) {
                String originalContent = result.getContent();
                List<String> tagGuids = result.getTagGuids();

                // タグを表示する
                TagHandle th = new TagHandle();
                // Tag views are added to the card's flexbox; the screen density is passed along
                // with the tag guids.
                th.setDisplayTag(flexboxLayout, flexboxLayout.getContext(), tagGuids, flexboxLayout.getResources().getDisplayMetrics().density);

                // ノートブックを表示する
                NotebookHandle notebookHandle = new NotebookHandle();
                notebookText.setPaintFlags(notebookText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // getNotebookName reads NotebookHandle's static cache, so it yields " " unless the
                // notebook list was loaded before.
                notebookText.setText("  " + notebookHandle.getNotebookName(result.getNotebookGuid().toString()));

                // todoの変化に対応するためにインスタンス変数に持たせておく（パーサのparseOriginalContentTodoに渡すインスタンス）
                todoPositionArray[counter] = new ArrayList<>();
                // The three lists are filled by parseOriginalContentTodo and later compared
                // against the check boxes when the user taps update.
                todoTypeArray[counter] = new ArrayList<>();
                todoCheckedArray[counter] = new ArrayList<>();

                // Todoを解析し、更新ボタンを表示するかを判定する
                boolean checkTodo = noteHandle.parseOriginalContentTodo(originalContent, todoPositionArray[counter], todoTypeArray[counter], todoCheckedArray[counter]);

                // ノートの原文を表示する
                ((TextView) recycleViewAllLinearLayout.findViewById(R.id.recycle_original)).setText(originalContent);

                // 判定結果に応じて更新用のボタンを表示させる
                Button updateButton = recycleViewAllLinearLayout.findViewById(R.id.recycle_update_button);
                // checkTodo is the parser's answer; only when it is true does the card get an
                // update button.
                if (checkTodo) {
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(getContext(), "Updating.", Toast.LENGTH_SHORT).show();
                            // カウンター取得
                            int counter = Integer.parseInt(counterText.getText().toString());

                            // checkBoxArray[counter] is assigned further down, after this listener
                            // is registered, so it is filled by the time the button can be tapped.
                            String updateContent = noteHandle.todoChangeCheck(originalContent, checkBoxArray[counter], todoPositionArray[counter], todoTypeArray[counter], todoCheckedArray[counter]);

                            // The update sends only guid, title and content, all taken from this
                            // card's views and the rewritten content.
                            Note updateNote = new Note();
                            updateNote.setGuid(guidText.getText().toString());
                            updateNote.setTitle(titleText.getText().toString());
                            updateNote.setContent(updateContent);

                            // The update runs asynchronously; the toasts use the tapped button's
                            // context.
                            MainActivity.sNoteStoreClient.updateNoteAsync(updateNote, new EvernoteCallback<Note>() {
                                @Override
                                public void onSuccess(Note result) {
                                    Toast.makeText(v.getContext(), R.string.update_successfully, Toast.LENGTH_LONG).show();
                                    PreferenceHandle.countDown();
                                }

                                @Override
                                public void onException(Exception exception) {
                                    Toast.makeText(v.getContext(), R.string.update_error, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } else {
                    // A note whose parse returned false keeps no update button, so its to-dos
                    // cannot be sent back.
                    updateButton.setVisibility(View.GONE);
                }

                // Todoを表示する
                String displayContent = noteHandle.cleanNote(originalContent);
                checkBoxArray[counter] = noteHandle.handleTodo(displayContent, recycleViewAllLinearLayout.getContext(), recycleViewAllLinearLayout.findViewById(R.id.recycle_all));

                // サムネイルの作成
                // ノートに添付されているリソースを取得
                List<Resource> resources = result.getResources();
                // getResources can be null for a note without attachments, and in that case this
                // list stays empty and no task starts.
                List<String> resourceGuids = new ArrayList<>();
                if (resources != null) {
                    for (Resource resource : resources) {
                        resourceGuids.add(resource.getGuid());
                    }
                }

                if (resourceGuids.size() > 0) {
                    // AsyncTaskで非同期で取りに行き、サムネイルを生成
                    for (String rGuid : resourceGuids) {
                        // One task per resource, and each one appends its own image to the card's
                        // thumbnail row.
                        ThumbnailTask tt = new ThumbnailTask();
                        tt.setView(recycleViewAllLinearLayout);
                        tt.execute(rGuid);
                    }
                }
                // Counts down once per successful note load, in the same way as after a successful
                // update.
                PreferenceHandle.countDown();
            }

            @Override
            public void onException(Exception exception) {
                // Expanding the card again tries once more.
                ((TextView) ((View) recycleViewAllLinearLayout.getParent()).findViewById(R.id.recyle_load_checke)).setText("false");
                // Reached when the note cannot be fetched; the card stays expanded but empty.
                Toast.makeText(recycleViewAllLinearLayout.getContext(), R.string.load_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ================================ ノートのサムネイル作成 ===================================
    public class ThumbnailTask extends AsyncTask<String, Void, Integer> {
        /**
         * The card layout whose thumbnail_layout receives the image.
         */
        View view;
        /**
         * Stays null if the download or decoding fails; onPostExecute still adds an ImageView,
         * which then shows nothing.
         */
        Bitmap bitmap;

        public void setView(View v) {
            view = v;
        }

        @Override
        protected Integer doInBackground(String... params) {
            String thmEndpoint;
            // The host follows the configured service, so sandbox accounts are served by the
            // sandbox site.
            if (MainActivity.EVERNOTE_SERVICE == EvernoteSession.EvernoteService.SANDBOX) {
                thmEndpoint = "https://sandbox.evernote.com/";
            } else {
                thmEndpoint = "https://www.evernote.com/";
            }
            if (shardId != null) {
                // Builds host + "shard/" + shardId + "/thm/res/" + resource guid + ".jpg".
                thmEndpoint = thmEndpoint + "shard/" + shardId + "/thm/res/" + params[0] + ".jpg";
            }

            Log.i("TEST", thmEndpoint);

            try {
                URL urlObj = new URL(thmEndpoint);
                HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
                con.setDoOutput(true);
                con.setDoInput(true);
                // The auth token and the size are sent as request properties named "auth" and
                // "size" on a POST request.
                con.addRequestProperty("auth", userToken);
                con.addRequestProperty("size", "299");
                con.setRequestMethod("POST");
                con.connect();
                Log.i("TEST", Integer.toString(con.getResponseCode()));

                // On an error status getInputStream throws an IOException, which is caught below,
                // and bitmap stays null.
                InputStream in = con.getInputStream();
                Log.i("TEST", Integer.toString(con.getResponseCode()));
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                con.disconnect();

                Log.i("TEST", thmEndpoint);
            } catch (IOException e) {

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // getContext is null once the fragment has been detached; the image is then dropped
            // instead of added.
            if (getContext() != null) {
                // 作成したImageViewを表示
                ImageView iv = new ImageView(getContext());
                iv.setImageBitmap(bitmap);
                LinearLayout l = view.findViewById(R.id.thumbnail_layout);
                l.addView(iv);
            }
        }
    }

    // ================================================================================
    // ================================== RecycleViewの設定 ===========================
    // ================================================================================
    public class myRecyleViewHolder extends RecyclerView.ViewHolder {
        /**
         * All references are looked up once per card in the constructor, so the bind code and the
         * click handlers do not search the view tree again.
         */
        public TextView titleText, notebookText, guidText, counterText, originalText, recycleLoadCheckText;
        public Button updateButton;
        public CardView recycleCardView;
        public LinearLayout recycleAllLinearLayout;
        public FlexboxLayout flexboxLayout;

        public myRecyleViewHolder(@NonNull View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.recyle_title);
            notebookText = itemView.findViewById(R.id.recycle_notebook);
            guidText = itemView.findViewById(R.id.recycle_guid);
            counterText = itemView.findViewById(R.id.recycle_counter);
            originalText = itemView.findViewById(R.id.recycle_original);
            updateButton = itemView.findViewById(R.id.recycle_update_button);
            flexboxLayout = itemView.findViewById(R.id.recycle_tag_names_box);
            recycleCardView = itemView.findViewById(R.id.recycle_card);
            recycleAllLinearLayout = itemView.findViewById(R.id.recycle_all);
            // Holds the text "false" or "true"; openNote runs only on an expansion that finds
            // "false".
            recycleLoadCheckText = itemView.findViewById(R.id.recyle_load_checke);
        }
    }

    public class myRecyleAdapter extends RecyclerView.Adapter {
        // ViewHolderを作る
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself.
            View myView = LayoutInflater.from(getContext()).inflate(R.layout.recycle_item, parent, false);
            myRecyleViewHolder vh = new myRecyleViewHolder(myView);

            // Holders are never reused, so each card keeps its expanded state, load flag and added
            // check boxes and thumbnails for its own position.
            vh.setIsRecyclable(false);
            return vh;
        }

        // ViewHolderに表示するテキスト等を設定する
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates myRecyleViewHolder.
            myRecyleViewHolder viewHolder = (myRecyleViewHolder) holder;

            viewHolder.titleText.setText(noteNameList.get(position));
            viewHolder.guidText.setText(noteGuidList.get(position));
            // The position written here is what openNote and the update button parse to find their
            // array slots.
            viewHolder.counterText.setText(Integer.toString(position));

            // cardを押したときに各ノートを展開するイベントを定義
            viewHolder.recycleCardView.setOnClickListener(new View.OnClickListener() {
                // Each tap flips recycle_all between visible and gone.
                @Override
                public void onClick(View v) {
                    // recycle_allというcardに囲まれたレイアウトの表示・非表示を操作
                    // 初回展開時のみノートの内容を読み込む
                    LinearLayout ll = viewHolder.recycleAllLinearLayout;
                    if (ll.getVisibility() == View.VISIBLE) {
                        ll.setVisibility(View.GONE);
                    } else {
                        TextView loadCheckText = viewHolder.recycleLoadCheckText;
                        ll.setVisibility(View.VISIBLE);
                        // The flag is set before the asynchronous load starts, so collapsing and
                        // expanding again never loads the note twice. A failed load clears it.
                        if (loadCheckText.getText().equals("false")) {
                            loadCheckText.setText("true");
                            openNote(ll, viewHolder.flexboxLayout, viewHolder.notebookText, viewHolder.counterText, viewHolder.guidText, viewHolder.titleText);
                        }
                    }
                }
            });
        }

        // 表示するアイテム数を返す
        @Override
        public int getItemCount() {
            // One card per note in the current page.
            return noteNameList.size();
        }
    }
}

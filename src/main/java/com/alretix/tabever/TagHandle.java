/*
 * Fetches the account's tags once through the note store client and caches them in static fields
 * shared by every instance, then turns them into styled ToggleButtons inside a FlexboxLayout.
 * setTag builds selectable buttons for all cached tags, sorted by name. setDisplayTag builds
 * disabled buttons for a given list of tag GUIDs, and getSelectTagsGuid reads back which buttons
 * are checked. getTag must succeed before the other calls, because they read the cached list.
 */
package com.alretix.tabever;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.type.Tag;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagHandle {
    /**
     * Set only by a successful fetch and shared across instances, so later getTag calls return it
     * without network access.
     */
    static List<Tag> resultList;
    static boolean alreadyDone = false;

    TagCallback mTagCallback;
    private float scale;

    public TagHandle(TagCallback callback){
        this.mTagCallback = callback;
    }

    public TagHandle(){

    }

    public interface TagCallback{
        void onResultTag(List<Tag> resultTag);
    }

    //fetches tags once and caches them
    public void getTag() {
        // On failure onException does nothing: alreadyDone stays false, the callback is not
        // called, and the next getTag tries again.
        if (alreadyDone == false) {
            MainActivity.sNoteStoreClient.listTagsAsync(new EvernoteCallback<List<Tag>>() {
                @Override
                public void onSuccess(List<Tag> result) {
                    alreadyDone = true;
                    resultList = result;
                    mTagCallback.onResultTag(resultList);
                }

                @Override
                public void onException(Exception exception) {
                }
            });
        } else {
            // if resultTag is already gotten, it doesn't excute network access.
            mTagCallback.onResultTag(resultList);
        }
    }

    public void setTag(View view, Context ctx,float scale, boolean isAscending) {
        //get scale of display for converting dp value
        this.scale = scale;

        List<ToggleButton> toggleList = new ArrayList<ToggleButton>();

        // Before any successful fetch the list is null, and nothing is added to the view.
        if(resultList == null) {
            return;
        } else {
            int id = 0;
            for (Tag tag : resultList){
                ToggleButton toggleButton = new ToggleButton(ctx);
                // Each button's id is its index in resultList (0, 1, 2...), not its display
                // position; getSelectTagsGuid relies on this to map a button back to its tag after
                // sorting.
                toggleButton.setId(id);

                //set style from xml file
                toggleButton.setBackgroundResource(R.drawable.tag_toggle_button_style);

                String tagName = tag.getName();
                toggleButton.setText(tagName);
                toggleButton.setTextOn(tagName);
                toggleButton.setTextOff(tagName);

                //ボタンの幅を広げない為にサイズ設定
                toggleButton.setMinimumWidth(1);
                toggleButton.setMinWidth(1);
                // 10 dp of side padding, converted with the scale passed in; for example, scale
                // 2.0 gives 20 px.
                toggleButton.setPadding(dpToPx(10), 0, dpToPx(10), 0);

                //set layoutParams
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);

                toggleButton.setLayoutParams(params);

                toggleList.add(toggleButton);
                id++;
            }
            setToggleOnOrder((FlexboxLayout)view, toggleList, isAscending);
        }
    }

    public void setToggleOnOrder(FlexboxLayout flexbox, List<ToggleButton> toggleList, boolean isAscending) {
        // Sorted by label, ignoring case. The order is descending when isAscending is false.
        Collections.sort(toggleList, new tagComparator(isAscending));
        for (ToggleButton toggleButton : toggleList) {
            flexbox.addView(toggleButton);
        }
    }

    public class tagComparator implements Comparator<ToggleButton> {
        int reverseInd;
        public tagComparator(boolean isAscending){
            // Every comparison's sign is flipped when descending: "apple" against "Banana"
            // compares negative, so ascending puts apple first and descending puts Banana first.
            this.reverseInd = isAscending?1:-1;
        }

        @Override
        public int compare(ToggleButton o1, ToggleButton o2) {
            return o1.getText().toString().compareToIgnoreCase(o2.getText().toString()) * reverseInd;
        }
    }

    public void setDisplayTag(View view, Context ctx, List<String> tagList, float scale){
        //get scale for dp to px
        this.scale = scale;

        if(tagList != null) {
            //set tag button
            int id = 0;
            for (String tagGuid : tagList) {
                // The name comes from the cached tag list, so getTag must have filled it first.
                String tagName = getTagName(tagGuid);
                ToggleButton toggleButton = new ToggleButton(ctx);
                toggleButton.setId(id);

                //set style from xml file
                toggleButton.setBackgroundResource(R.drawable.tag_toggle_button_style);

                toggleButton.setText(tagName);
                toggleButton.setTextOn(tagName);
                toggleButton.setTextOff(tagName);
                // Unchecked and disabled, so these buttons only show the note's tags and cannot be
                // toggled.
                toggleButton.setChecked(false);
                toggleButton.setEnabled(false);

                //ボタンの幅を広げない為にサイズ設定
                toggleButton.setMinimumWidth(1);
                toggleButton.setMinWidth(1);
                toggleButton.setMinHeight(1);
                toggleButton.setMinimumHeight(1);
                //setPadding must be Surrounded in function for dp to px
                toggleButton.setPadding(dpToPx(10), dpToPx(2), dpToPx(10), dpToPx(2));

                //set layoutParams
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                        FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                toggleButton.setLayoutParams(params);
                ((FlexboxLayout) view).addView(toggleButton);
                id++;
            }
        }
    }

    private String getTagName(String guid) {
        String tagName = "";

        // Scans every tag, so if several share the GUID the last one wins. An unknown GUID leaves
        // the empty string, and a tag whose name is null yields a single space instead.
        for(Tag tag : resultList) {
            if(tag.getGuid().equals(guid)){
                tagName = tag.getName();
            }
        }
        if(tagName == null){
            return " ";
        }

        return tagName;
    }

    private int dpToPx(int dp) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 10 dp at scale 0.75 gives
        // 7.5 + 0.5 = 8.0, cast to 8.
        return (int) (dp * scale + 0.5f);
    }

    public List<String> getSelectTagsGuid(View view, Context ctx) {
        List<String> selectTagList = new ArrayList<String>();
        int id  = 0;
        // Looks up ids 0 to size-1 in resultList order, matching the ids setTag gave, and collects
        // the GUID of each checked button; the view must contain those buttons.
        for(Tag tag : resultList) {
            ToggleButton toggleButton = view.findViewById(id);
            if(toggleButton.isChecked()){
                selectTagList.add(tag.getGuid());
            }
            id++;
        }

        return selectTagList;
    }
}

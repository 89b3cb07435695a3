package com.alretix.tabever;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the to-dos of a note's ENML, shows them as check boxes and writes changed ones back.
 */
public class NoteHandle {
    private static final Pattern TODO = Pattern.compile("<en-todo\\b[^>]*/>");
    private static final Pattern CHECKED = Pattern.compile("checked\\s*=\\s*\"true\"");
    private static final Pattern BLOCK_END = Pattern.compile("<br\\b[^>]*>|</(div|p|li|h[1-6]|tr|pre|blockquote|en-note)\\s*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|lt|gt|amp|quot|apos|nbsp);");
    /**
     * cleanNote puts one of these where each to-do stood, so handleTodo finds them in the text.
     */
    private static final char TODO_UNCHECKED = '\uE000';
    private static final char TODO_CHECKED = '\uE001';

    /**
     * Adds, for each to-do in document order, where it starts, its tag text and whether it is
     * checked. Returns true when the note has at least one.
     */
    public boolean parseOriginalContentTodo(String content, List<Integer> positions, List<String> types, List<Boolean> checked) {
        Matcher m = TODO.matcher(content);
        while (m.find()) {
            positions.add(m.start());
            types.add(m.group());
            checked.add(CHECKED.matcher(m.group()).find());
        }
        return !positions.isEmpty();
    }

    // ENMLを表示用のテキストにする（To-doは目印の文字で残す）
    public String cleanNote(String content) {
        String text = content.replaceAll("<\\?xml[^>]*\\?>|<!DOCTYPE[^>]*>", "");
        Matcher m = TODO.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, String.valueOf(CHECKED.matcher(m.group()).find() ? TODO_CHECKED : TODO_UNCHECKED));
        }
        m.appendTail(sb);
        text = BLOCK_END.matcher(sb).replaceAll("\n").replaceAll("<[^>]*>", "");

        m = ENTITY.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\""
                    : e.equals("apos") ? "'" : e.equals("nbsp") ? "\u00a0"
                    : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * One check box for each to-do of the cleaned text, labelled with the text that follows it on
     * its line, added to container in the order of the parse.
     */
    public List<CheckBox> handleTodo(String text, Context context, View container) {
        List<CheckBox> checkBoxes = new ArrayList<>();
        for (String line : text.split("\n")) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == TODO_UNCHECKED || c == TODO_CHECKED) {
                    int end = i + 1;
                    while (end < line.length() && line.charAt(end) != TODO_UNCHECKED && line.charAt(end) != TODO_CHECKED) {
                        end++;
                    }
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setText(line.substring(i + 1, end).trim());
                    checkBox.setChecked(c == TODO_CHECKED);
                    ((ViewGroup) container).addView(checkBox);
                    checkBoxes.add(checkBox);
                }
            }
        }
        return checkBoxes;
    }

    /**
     * Rewrites each to-do whose box differs from its parsed state. Works from the last to-do to
     * the first, so the positions before it stay right as lengths change.
     */
    public String todoChangeCheck(String content, List<CheckBox> checkBoxes, List<Integer> positions, List<String> types, List<Boolean> checked) {
        StringBuilder sb = new StringBuilder(content);
        for (int i = positions.size() - 1; i >= 0; i--) {
            boolean now = checkBoxes.get(i).isChecked();
            if (now != checked.get(i)) {
                int start = positions.get(i);
                sb.replace(start, start + types.get(i).length(), "<en-todo checked=\"" + now + "\"/>");
            }
        }
        return sb.toString();
    }
}

package ca.veltania.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper for screens built in code: finds views by the text they show. */
final class Views {
    private Views() {}

    /** Every TextView (buttons and switches included) in the tree that shows this text, in order. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> List<T> withText(View root, String text) {
        List<T> found = new ArrayList<>();
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add((T) root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(withText(group.getChildAt(i), text));
        }
        return found;
    }

    /** Every text shown in the tree, one a line, in order. */
    static String allText(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(allText(group.getChildAt(i)));
        }
        return sb.toString();
    }
}

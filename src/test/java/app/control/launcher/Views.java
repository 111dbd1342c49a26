package app.control.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views by the text a person reads on them. */
final class Views {
    private Views() {}

    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The TextView (or Button) whose text is s, else the first whose text contains s. */
    static TextView find(View root, String s) {
        for (TextView t : texts(root)) if (t.getText().toString().equals(s)) return t;
        for (TextView t : texts(root)) if (t.getText().toString().contains(s)) return t;
        return null;
    }

    /** The n-th EditText under root. */
    static EditText input(View root, int n) {
        for (TextView t : texts(root)) if (t instanceof EditText && n-- == 0) return (EditText) t;
        throw new AssertionError("no input");
    }

    /** The first view of this type under root, depth first. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = first(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static boolean shows(View root, String s) {
        return find(root, s) != null;
    }

    static void click(View root, String s) {
        TextView t = find(root, s);
        if (t == null) throw new AssertionError("nothing reads \"" + s + "\"");
        t.performClick();
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}

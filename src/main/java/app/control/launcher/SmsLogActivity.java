package app.control.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** The command & control audit log: SMS commands, bridge controls and admin locks, newest first. */
public class SmsLogActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, Ui.dp(this, 24), pad, pad);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(Ui.screenTitle(this, "Command & control log"));
        List<SmsControl.Entry> entries = SmsControl.entries(this);
        if (entries.isEmpty()) root.addView(Ui.body(this, "No commands or bridge controls yet."));
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        for (SmsControl.Entry e : entries) {
            String when = fmt.format(new Date(e.time));
            LinearLayout row = Ui.column(this);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            row.setBackground(Ui.roundedStroke(this, Ui.SURFACE, 12, Ui.LINE));
            row.addView(Ui.text(this, e.origin + " · " + e.command, 15, Ui.TEXT));
            row.addView(Ui.text(this, when + " · " + e.result, 13, Ui.DIM));
            String full = "Time: " + when + "\nOrigin: " + dash(e.origin) + "\nSender: " + dash(e.sender)
                    + "\nAction: " + dash(e.command) + "\nTarget: " + dash(e.target)
                    + "\nParameters: " + dash(e.parameters) + "\nResult: " + dash(e.result);
            row.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(e.origin + " · " + e.command).setMessage(full)
                    .setPositiveButton("Close", null).show());
            root.addView(row, Ui.wrap(0, 6, 0, 0, this));
        }
    }

    private static String dash(String value) { return value == null || value.isEmpty() ? "—" : value; }
}

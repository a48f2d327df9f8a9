/*
 * Builds the whole screen in code and turns button presses into intents for AssistantService, each
 * tagged with an action string (START, STOP, or TEXT with a "text" extra). Every action that needs
 * the microphone or music first passes hasPerms(); if anything is missing it asks through
 * requestPerms() and stops there, and onRequestPermissionsResult later updates the status line.
 * The status TextView is the shared feedback area that every handler rewrites. The server field is
 * loaded and saved through Prefs, and the song button only counts MusicPlayer's library.
 */
package com.solveren.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Single screen: start/stop the assistant, a manual ask box, the status,
 *  and the server URL. */
public class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to results
     * carrying this code.
     */
    private static final int REQ = 101;
    private TextView status;
    private EditText input, server;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 70, 40, 40);
        root.setBackgroundColor(Color.parseColor("#0B1220"));

        TextView title = new TextView(this);
        title.setText("لوجي — مساعد البيت");
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        status = new TextView(this);
        status.setText("واقف. دوس «شغّليني» عشان أبدأ أسمع.");
        status.setTextColor(Color.parseColor("#9FB4D8"));
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 30, 0, 30);
        root.addView(status);

        Button start = new Button(this);
        start.setText("شغّليني");
        start.setTextSize(19);
        start.setOnClickListener(v -> {
            // Pressing without permissions only triggers the prompt, and nothing resumes the start
            // afterwards, so the user must press again once access is granted.
            if (!hasPerms()) { requestPerms(); return; }
            Intent i = new Intent(this, AssistantService.class);
            i.setAction(AssistantService.ACTION_START);
            // From API 26 the service is started with startForegroundService, which under platform
            // rules obliges it to call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
            status.setText("شغالة… قول «يا لوجي» وبعدها طلبك.");
        });
        root.addView(start);

        Button stop = new Button(this);
        stop.setText("وقّفيني");
        stop.setOnClickListener(v -> {
            Intent i = new Intent(this, AssistantService.class);
            i.setAction(AssistantService.ACTION_STOP);
            // STOP is sent with plain startService on every API level; the intent only carries the
            // action for the service to handle.
            startService(i);
            status.setText("واقفة.");
        });
        root.addView(stop);

        // —— manual fallback: type the command ——
        input = new EditText(this);
        input.setHint("اكتب سؤالك هنا");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.parseColor("#7A8CB0"));
        root.addView(input);
        Button ask = new Button(this);
        ask.setText("اسأل");
        ask.setOnClickListener(v -> {
            if (!hasPerms()) { requestPerms(); return; }
            String q = input.getText().toString().trim();
            // Blank or whitespace-only input is dropped silently, and the field is cleared only
            // after a non-empty question has been taken.
            if (q.isEmpty()) return;
            input.setText("");
            Intent i = new Intent(this, AssistantService.class);
            i.setAction(AssistantService.ACTION_TEXT);
            i.putExtra(AssistantService.EXTRA_TEXT, q);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
            status.setText("سألت: " + q);
        });
        root.addView(ask);

        // —— show how many songs are on the phone ——
        Button songs = new Button(this);
        songs.setText("أغاني التليفون");
        songs.setOnClickListener(v -> {
            if (!hasPerms()) { requestPerms(); return; }
            // A fresh MusicPlayer is built just to count; count() re-queries MediaStore on each
            // press, so the number reflects the current library and nothing is played.
            int n = new MusicPlayer(this).count();
            String msg = n > 0
                    ? "عندك " + n + " أغنية على التليفون. قول: «يا لوجي شغّلي …»"
                    : "مفيش أغاني. حط شوية أغاني في فولدر Music على التليفون.";
            status.setText(msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        });
        root.addView(songs);

        TextView lbl = new TextView(this);
        lbl.setText("سيرفر الأسئلة");
        lbl.setTextColor(Color.parseColor("#9FB4D8"));
        lbl.setPadding(0, 40, 0, 8);
        root.addView(lbl);
        server = new EditText(this);
        server.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        server.setTextColor(Color.WHITE);
        // Shows the normalized address from Prefs, so a saved blank value appears as the default
        // server.
        server.setText(Prefs.server(this));
        root.addView(server);
        Button save = new Button(this);
        save.setText("احفظ السيرفر");
        save.setOnClickListener(v -> {
            Prefs.setServer(this, server.getText().toString());
            server.setText(Prefs.server(this));
            Toast.makeText(this, "اتحفظ", Toast.LENGTH_SHORT).show();
        });
        root.addView(save);

        ScrollView sc = new ScrollView(this);
        // WRAP_CONTENT lets the column grow taller than the screen and scroll.
        sc.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(sc);

        // Asks on first show so the prompt appears before any button is pressed.
        if (!hasPerms()) requestPerms();
    }

    /**
     * The microphone is always required. On API 33+ notifications and READ_MEDIA_AUDIO are also
     * checked, while older versions check READ_EXTERNAL_STORAGE instead; returns false at the
     * first missing grant.
     */
    private boolean hasPerms() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) return false;
        } else {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void requestPerms() {
        ArrayList<String> p = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) p.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) p.add(Manifest.permission.POST_NOTIFICATIONS);
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) p.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            p.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Only permissions still missing are requested; when all are granted the list is empty and
        // no dialog appears.
        if (!p.isEmpty()) requestPermissions(p.toArray(new String[0]), REQ);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Ignores the per-permission results array and re-runs hasPerms(), so the message reflects
        // every required grant, including ones granted earlier.
        if (code == REQ)
            status.setText(hasPerms() ? "الأذونات تمام. دوس «شغّليني»."
                                      : "في أذونات مرفوضة — لازم المايك على الأقل.");
    }
}

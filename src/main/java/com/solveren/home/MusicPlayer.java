/*
 * Keeps two parallel lists, MediaStore ids and titles in the same order, which refresh() rebuilds
 * from songs flagged as music and sorts by title; index points into both and marks the current
 * track, or -1 for none. playForCommand turns a normalized command into a query with
 * Text.musicQuery, scores each title against it and hands the winning position to play(). play()
 * owns the single MediaPlayer: it releases the previous one, prepares the new one asynchronously,
 * starts it when ready and moves to the next track on completion.
 */
package com.solveren.home;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Plays songs from the phone's MediaStore music, with a simple on-device
 *  search and next/stop. */
public class MusicPlayer {

    private final Context ctx;
    private MediaPlayer mp;
    private final List<Long>   ids = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private int index = -1;

    /**
     * Holds the application context, so the player does not keep a calling Activity alive.
     */
    public MusicPlayer(Context c) { this.ctx = c.getApplicationContext(); }

    public int count() { refresh(); return titles.size(); }

    public String currentTitle() {
        return (index >= 0 && index < titles.size()) ? titles.get(index) : null;
    }

    /** Refresh the music list from MediaStore. */
    private void refresh() {
        ids.clear(); titles.clear();
        Cursor c = null;
        try {
            String[] cols = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE };
            c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cols, MediaStore.Audio.Media.IS_MUSIC + "!=0", null,
                    MediaStore.Audio.Media.TITLE + " ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                    // A null title is stored as a fixed label, so titles never holds null and
                    // matching can always normalize it.
                    titles.add(c.getString(1) == null ? "أغنية" : c.getString(1));
                }
            }
        } catch (Throwable ignore) {} finally { if (c != null) try { c.close(); } catch (Throwable t) {} }
    }

    /** From a play-music command: find a matching song and start it.
     *  Returns the song title, "" if there are no songs, or null if the
     *  text is not a play command, nothing matches or the song can't be opened. */
    public String playForCommand(String norm) {
        String q = Text.musicQuery(norm);
        if (q == null) return null;
        refresh();
        if (titles.isEmpty()) return "";
        int best = -1, bestScore = 0;
        if (q.isEmpty()) best = 0; // no specific song → play the first track
        else {
            String[] words = Text.norm(q).split(" ");
            for (int i = 0; i < titles.size(); i++) {
                String t = Text.norm(titles.get(i));
                int score = 0;
                // Each query word longer than one character scores a point if it occurs inside the
                // normalized title, e.g. query "a bc de" against title "bc de fg" scores 2 because
                // "a" is ignored.
                for (String w : words) if (w.length() > 1 && t.contains(w)) score++;
                // Strict greater-than keeps the earliest title on ties, which is the
                // alphabetically first because of the ASC sort; a title needs at least one point
                // to be chosen.
                if (score > bestScore) { bestScore = score; best = i; }
            }
            if (best < 0) return null;
        }
        play(best);
        if (mp == null) return null;
        return titles.get(best);
    }

    public void play(int i) {
        if (i < 0 || i >= ids.size()) return;
        // index is set before releasing, so it already points at the new track even if setup then
        // fails.
        index = i; release();
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
            mp.setDataSource(ctx, uri);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer m) { m.start(); }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer m) {
                    // Wraps to the start: with 3 songs, finishing index 2 plays (2+1)%3 = 0.
                    if (!ids.isEmpty()) play((index + 1) % ids.size()); // auto-next
                }
            });
            mp.prepareAsync();
        } catch (Throwable t) { release(); }
    }

    /**
     * With no current track (index -1) this plays position 0.
     */
    public void next() { if (!ids.isEmpty()) play((index + 1) % ids.size()); }

    /**
     * Resetting index makes currentTitle() return null until the next play.
     */
    public void stop() { release(); index = -1; }

    public boolean isPlaying() { return mp != null && mp.isPlaying(); }

    private void release() {
        if (mp != null) {
            try { mp.stop(); } catch (Throwable ignore) {}
            try { mp.release(); } catch (Throwable ignore) {}
            mp = null;
        }
    }
}

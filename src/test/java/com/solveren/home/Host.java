package com.solveren.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import stubs.AskServer;

/** Plays the phone's parts for the tests. */
final class Host {
    // Children of the screen's column, in the order MainActivity adds them.
    static final int STATUS = 1, START = 2, STOP = 3, INPUT = 4, ASK = 5, SONGS = 6, SERVER = 8, SAVE = 9;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO);
    }

    static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static <T extends View> T view(MainActivity a, int i) {
        ViewGroup column = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (T) ((ViewGroup) column.getChildAt(0)).getChildAt(i);
    }

    static String text(MainActivity a, int i) { return ((TextView) view(a, i)).getText().toString(); }

    static void click(MainActivity a, int i) { view(a, i).performClick(); idle(); }

    /** A recognition service on the phone, a ready TTS engine, then the service MainActivity asked for. */
    static ServiceController<AssistantService> runStartedService() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.recognizer";
        ri.serviceInfo.name = "Recognizer";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<AssistantService> c = Robolectric.buildService(AssistantService.class, intent).create();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        c.startCommand(0, 1);
        idle();
        return c;
    }

    static ShadowTextToSpeech tts() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }

    static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static void hear(String utterance) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(utterance)));
        recognizer().triggerOnResults(b);
        idle();
    }

    /** Waits for a reply from a worker thread, as the main looper gets it. */
    static String awaitSpoken() throws InterruptedException {
        for (int i = 0; i < 500 && tts().getLastSpokenText() == null; i++) { Thread.sleep(20); idle(); }
        return tts().getLastSpokenText();
    }

    /** The TTS engine finishes the utterance; the service listens again after its delay. */
    static void finishSpeaking() {
        tts().getUtteranceProgressListener().onDone("u");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The stand-in question server on a free port, saved as the app's server. */
    static HttpServer askServer() throws IOException {
        HttpServer s = AskServer.start(0);
        Prefs.setServer(app(), "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    /** What the service's notification says now. */
    static String notice() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(42).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Songs on the phone's MediaStore, each with playable audio. */
    static void songs(String... titles) {
        for (String t : titles) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.TITLE, t);
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            Uri song = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), song),
                    new ShadowMediaPlayer.MediaInfo(180_000, 0));
        }
    }
}

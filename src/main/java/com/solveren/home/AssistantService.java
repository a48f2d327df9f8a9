/*
 * Runs a foreground voice loop. The recognizer listens repeatedly, and Text.afterWake decides
 * whether an utterance carries the wake phrase. dispatch then handles stop and music commands
 * locally or sends the question through AskClient. Every branch ends in speak, and its completion
 * in afterSpeak restarts listening. TTS progress and server results are posted to the main
 * Handler, so the flags running, busy and armed change on one thread and decide when listening may
 * resume.
 */
package com.solveren.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class AssistantService extends Service implements RecognitionListener {

    public static final String ACTION_START = "com.solveren.home.START";
    public static final String ACTION_STOP  = "com.solveren.home.STOP";
    public static final String ACTION_TEXT  = "com.solveren.home.TEXT";
    public static final String EXTRA_TEXT   = "text";

    private static final String TAG = "LogyService";
    private static final String CHANNEL = "logy";
    private static final int NOTIF_ID = 42;

    /**
     * All retry delays are posted here, and callbacks from TTS and AskClient worker threads hop
     * onto it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer sr;
    private TextToSpeech tts;
    /**
     * Stays false until onInit reports SUCCESS. Until then speak skips TTS and resumes listening
     * after a fixed delay.
     */
    private boolean ttsReady = false;
    private MusicPlayer music;
    private NotificationManager nm;
    private PowerManager.WakeLock wake;

    private boolean running = false;   // الخدمة شغّالة
    private boolean busy = false;      // بنرد على سؤال (الاستماع واقف)
    /**
     * Set when the wake phrase came alone, so the next whole result is taken as the command with
     * no wake phrase required. It is cleared as soon as it is used.
     */
    private boolean armed = false;     // سمعنا الويك ومستنيين كلمة الأمر
    private boolean listening = false;

    @Override public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        music = new MusicPlayer(this);
        createChannel();
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "logy:assistant");
            wake.setReferenceCounted(false);
        } catch (Throwable ignore) {}
        initTts();
    }

    private void initTts() {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                ttsReady = (status == TextToSpeech.SUCCESS);
                if (!ttsReady) return;
                // Prefers Egyptian Arabic. If that voice data is missing or unsupported, it falls
                // back to generic Arabic, and the fallback's result is not checked.
                int r = tts.setLanguage(new Locale("ar", "EG"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(new Locale("ar"));
                }
                tts.setSpeechRate(1.0f);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) {}
                    // Both completion and failure route to afterSpeak, so a failed utterance never
                    // leaves busy stuck true.
                    public void onDone(String id) { main.post(new Runnable(){public void run(){afterSpeak();}}); }
                    public void onError(String id) { main.post(new Runnable(){public void run(){afterSpeak();}}); }
                });
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky service receives when the system restarts it, and it is
        // handled like START.
        String action = (intent == null) ? ACTION_START : intent.getAction();

        // running is cleared first, so restart runnables already queued and a later afterSpeak do
        // nothing.
        if (ACTION_STOP.equals(action)) {
            running = false;
            stopListening();
            if (music != null) music.stop();
            stopSelf();
            return START_NOT_STICKY;
        }

        // لازم نطلع foreground فوراً
        startForegroundCompat(ACTION_TEXT.equals(action) ? "بفكر…" : "بسمع… قول «يا لوجي»");
        if (wake != null) wake.acquire();

        // Typed text skips recognition. It is normalized like spoken text and dispatched with armed
        // cleared, and listening only begins after the reply is spoken.
        if (ACTION_TEXT.equals(action)) {
            // نفّذ النص اللي جه مع الـ intent مباشرة
            String txt = intent.getStringExtra(EXTRA_TEXT);
            if (txt != null && !txt.trim().isEmpty()) {
                running = true;
                armed = false;
                dispatch(Text.norm(txt));
            }
        } else if (!running) {
            running = true;
            main.post(new Runnable(){public void run(){ startListening(); }});
        }
        return START_STICKY; // Android يعيد تشغيلها لو اتقتلت
    }

    private void startForegroundCompat(String text) {
        Notification n = buildNotification(text);
        try {
            // From API 29 the microphone foreground type is passed explicitly. A failure is only
            // logged, and the service keeps running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) { Log.w(TAG, "startForeground failed: " + t); }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "لوجي",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("مساعد البيت");
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text) {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is set because recent Android versions require every PendingIntent to
        // state its mutability.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        b.setContentTitle("لوجي")
         .setContentText(text)
         .setSmallIcon(android.R.drawable.ic_btn_speak_now)
         .setOngoing(true)
         .setContentIntent(pi);
        return b.build();
    }

    private void setNotif(String text) {
        try { if (nm != null) nm.notify(NOTIF_ID, buildNotification(text)); } catch (Throwable ignore) {}
    }

    // ---------- التعرّف على الكلام ----------

    private void startListening() {
        // No session starts while stopped or while handling a command, so the mic never overlaps
        // TTS or a pending request.
        if (!running || busy) return;
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            setNotif("مفيش خدمة تعرف على الكلام على الجهاز (لازم تطبيق جوجل)");
            return;
        }
        // The recognizer is created once and reused. If creation throws, sr stays null and no
        // retry is scheduled.
        if (sr == null) {
            try { sr = SpeechRecognizer.createSpeechRecognizer(this); sr.setRecognitionListener(this); }
            catch (Throwable t) { sr = null; return; }
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
        // Partial results feed the wake hint in onPartialResults. Up to three hypotheses are
        // requested, but only the first is used.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // When armed, the notification keeps the spoken prompt instead of the idle text. A failed
        // start retries after 1.5 s.
        try { sr.startListening(i); listening = true; if (!armed) setNotif("بسمع… قول «يا لوجي»"); }
        catch (Throwable t) { listening = false; restartLater(1500); }
    }

    private void stopListening() {
        if (sr != null) { try { sr.cancel(); } catch (Throwable ignore) {} }
        listening = false;
    }

    /**
     * running and busy are checked again when the delay fires, because a command may have started
     * in the meantime.
     */
    private void restartLater(long ms) {
        main.postDelayed(new Runnable(){public void run(){
            if (running && !busy) startListening();
        }}, ms);
    }

    // ---------- أحداث التعرّف ----------
    public void onReadyForSpeech(Bundle p) {}
    public void onBeginningOfSpeech() {}
    public void onRmsChanged(float r) {}
    public void onBufferReceived(byte[] b) {}
    public void onEndOfSpeech() {}
    public void onEvent(int t, Bundle p) {}

    /**
     * A missing mic permission stops the loop with a notice and no retry, because retrying cannot
     * succeed. running is cleared, so a START sent once the mic is granted listens again.
     */
    public void onError(int error) {
        listening = false;
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            running = false;
            setNotif("محتاجة إذن الميك");
            return;
        }
        // أخطاء مؤقتة: جرّب تاني
        long delay = 700;
        // Other errors retry after 700 ms by default, 2000 ms when the recognizer is busy, and
        // 3000 ms for network errors. For example, ERROR_NETWORK_TIMEOUT waits 3000 ms.
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) delay = 2000;
        if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) delay = 3000;
        restartLater(delay);
    }

    /**
     * Partial results only update the notification; commands are acted on solely in onResults.
     */
    public void onPartialResults(Bundle partial) {
        ArrayList<String> res = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (res == null || res.isEmpty()) return;
        String u = Text.norm(res.get(0));
        if (!armed && Text.afterWake(u) != null) {
            setNotif("سامعك… كمّل طلبك");
        }
    }

    public void onResults(Bundle results) {
        listening = false;
        ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Missing or empty results normalize to an empty string, which simply restarts listening
        // after 500 ms.
        String u = Text.norm((res == null || res.isEmpty()) ? "" : res.get(0));
        if (u.isEmpty()) { restartLater(500); return; }

        if (armed) {
            armed = false;
            dispatch(u);
            return;
        }
        // A null value means there was no wake phrase, so the utterance is ignored. A remainder of
        // two or more characters is run as the command. A shorter one means the wake phrase came
        // alone, so the service arms itself and answers with a prompt.
        String q = Text.afterWake(u);
        if (q == null) { restartLater(400); return; }
        if (q.length() >= 2) {
            dispatch(q);
        } else {
            armed = true;
            speak("أيوه؟");
        }
    }

    // ---------- تنفيذ الأمر ----------

    private void dispatch(final String q) {
        // busy is set before any asynchronous work, so retries queued by earlier recognizer errors
        // cannot reopen the mic mid-request.
        busy = true;
        stopListening();
        setNotif("بفكر…");

        // Stop is checked before music, so it is never treated as a song request.
        if (Text.isStop(q)) {
            if (music != null) music.stop();
            speak("قفلت الأغنية.");
            return;
        }
        // موسيقى أولاً
        String played = (music == null) ? null : music.playForCommand(q);
        // A null value means the player did not treat this as a play command. An empty string
        // means no songs were found, and any other value is the name that started playing.
        if (played != null) {
            if (played.isEmpty()) speak("مفيش أغاني على التليفون. حط شوية أغاني في فولدر Music.");
            else speak("بشغل " + played);
            return;
        }
        // A request Text.musicQuery recognizes but the player could not match or open gets a
        // not-found reply instead of reaching the server.
        if (Text.musicQuery(q) != null && played == null) {
            speak("مفيش أغنية بالاسم ده على التليفون."); return;
        }
        // غير كده: اسأل السيرفر
        AskClient.ask(this, q, new AskClient.Cb() {
            // busy stays true for the whole request, so listening stays off until this answer is
            // spoken.
            public void onAnswer(final String t) { main.post(new Runnable(){public void run(){ speak(t); }}); }
            public void onError() {
                main.post(new Runnable(){public void run(){
                    speak("معلش، مش قادرة أوصل للمخ دلوقتي. جرب تاني بعد شوية.");
                }});
            }
        });
    }

    /**
     * busy is set here too, because speak is also called directly from onResults when arming.
     */
    private void speak(String text) {
        busy = true;
        stopListening();
        setNotif(text);
        if (ttsReady && tts != null) {
            // QUEUE_FLUSH drops any earlier utterance. The time-based id keeps each utterance
            // distinct, and a throw resumes listening at once.
            try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "logy" + System.currentTimeMillis()); }
            catch (Throwable t) { afterSpeak(); }
        } else {
            // Without TTS the text appears only in the notification, and listening resumes after
            // 1.2 s.
            main.postDelayed(new Runnable(){public void run(){ afterSpeak(); }}, 1200);
        }
    }

    /**
     * This is the only place busy is cleared, so every spoken reply must end here for the loop to
     * continue.
     */
    private void afterSpeak() {
        busy = false;
        if (running) restartLater(300);
    }

    @Override public void onDestroy() {
        running = false;
        stopListening();
        // The recognizer and TTS are released and nulled after running is cleared, so queued
        // restarts cannot reach them.
        if (sr != null) { try { sr.destroy(); } catch (Throwable ignore) {} sr = null; }
        if (tts != null) { try { tts.shutdown(); } catch (Throwable ignore) {} tts = null; }
        if (music != null) music.stop();
        if (wake != null && wake.isHeld()) { try { wake.release(); } catch (Throwable ignore) {} }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}

package com.solveren.home;

import static com.solveren.home.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.AskServer;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {
    private static final String LISTENING = "بسمع… قول «يا لوجي»";
    private HttpServer server;
    private ServiceController<AssistantService> service;
    private ShadowMediaPlayer player;

    @After public void stopServer() { if (server != null) server.stop(0); }

    @Test public void startRunsInTheForegroundAndListensInArabic() {
        MainActivity a = open();
        click(a, START);
        assertNull(shadowOf(app()).getNextStartedService());
        assertNotNull(shadowOf(a).getLastRequestedPermission());

        grantAll();
        click(a, START);
        AssistantService s = runStartedService().get();
        assertEquals(LISTENING, shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("ar-EG", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test public void voiceLoopRunsCommandsAfterTheWakeWord() throws Exception {
        server = askServer();
        start();
        hear("يا لوجي ايه الجو");
        assertEquals("سؤالك كان: ايه الجو. ده رد سيرفر التجربة.", awaitSpoken());
        Intent before = recognizer().getLastRecognizerIntent();
        finishSpeaking();
        assertNotSame(before, recognizer().getLastRecognizerIntent());
        assertEquals(LISTENING, notice());

        hear("يا لوجي");
        assertEquals("أيوه؟", awaitSpoken());
        finishSpeaking();
        tts().clearLastSpokenText();
        hear("ايه الأخبار");
        assertEquals("سؤالك كان: ايه الاخبار. ده رد سيرفر التجربة.", awaitSpoken());
        finishSpeaking();

        tts().clearLastSpokenText();
        before = recognizer().getLastRecognizerIntent();
        hear("ازيك عامل ايه");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(tts().getLastSpokenText());
        assertNotSame(before, recognizer().getLastRecognizerIntent());

        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("يا لوجي")));
        recognizer().triggerOnPartialResults(partial);
        assertEquals("سامعك… كمّل طلبك", notice());
    }

    @Test public void recognizerErrorsRestartAfterTheirDelays() {
        MainActivity a = start();
        assertRestartsAfter(SpeechRecognizer.ERROR_NO_MATCH, 700);
        assertRestartsAfter(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, 2000);
        assertRestartsAfter(SpeechRecognizer.ERROR_NETWORK, 3000);

        Intent before = recognizer().getLastRecognizerIntent();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(before, recognizer().getLastRecognizerIntent());
        assertEquals("محتاجة إذن الميك", notice());

        click(a, START); // the user granted the mic and starts again
        deliverNextIntent();
        idle();
        assertNotSame(before, recognizer().getLastRecognizerIntent());
    }

    private void assertRestartsAfter(int error, long ms) {
        Intent before = recognizer().getLastRecognizerIntent();
        recognizer().triggerOnError(error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 1));
        assertSame(before, recognizer().getLastRecognizerIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotSame(before, recognizer().getLastRecognizerIntent());
    }

    @Test public void stopEndsMusicListeningAndTheService() {
        songs("سيرة الحب");
        MainActivity a = start();
        hear("يا لوجي شغلي سيرة الحب");
        assertTrue(player.isReallyPlaying());

        click(a, STOP);
        deliverNextIntent();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void askSendsTheTypedQuestionAndSpeaksTheAnswer() throws Exception {
        server = AskServer.start(0);
        grantAll();
        MainActivity a = open();
        ((EditText) view(a, SERVER)).setText("http://127.0.0.1:" + server.getAddress().getPort());
        click(a, SAVE);
        type(a, "   ");
        assertNull(shadowOf(app()).getNextStartedService());

        type(a, "ايه الأخبار؟");
        service = runStartedService();
        assertEquals("سؤالك كان: ايه الاخبار؟. ده رد سيرفر التجربة.", awaitSpoken());
        assertEquals("سؤالك كان: ايه الاخبار؟. ده رد سيرفر التجربة.", notice());

        finishSpeaking();
        server.stop(0);
        server = null;
        tts().clearLastSpokenText();
        type(a, "السؤال التاني");
        deliverNextIntent();
        assertEquals("معلش، مش قادرة أوصل للمخ دلوقتي. جرب تاني بعد شوية.", awaitSpoken());
    }

    @Test public void musicPlaysTheBestMatchByVoiceAndStopsByText() throws Exception {
        MainActivity a = start();
        hear("يا لوجي شغلي اغاني");
        assertEquals("مفيش أغاني على التليفون. حط شوية أغاني في فولدر Music.", awaitSpoken());

        songs("سيرة الحب", "انت عمري", "انت عمري يا حبيبي");
        say("يا لوجي شغلي عمري يا حبيبي", "بشغل انت عمري يا حبيبي");
        assertTrue(player.isReallyPlaying());
        say("يا لوجي شغّلي موسيقى", "بشغل انت عمري");
        say("يا لوجي شغلي حاجة مش موجودة", "مفيش أغنية بالاسم ده على التليفون.");

        say("يا لوجي شغلي سيرة الحب", "بشغل سيرة الحب");
        player.invokeCompletionListener(); // the last title ends: the first, id 2, plays
        idle();
        assertEquals("2", player.getSourceUri().getLastPathSegment());
        assertTrue(player.isReallyPlaying());

        type(a, "أقفل الأغنية");
        deliverNextIntent();
        assertEquals("قفلت الأغنية.", awaitSpoken());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /** Opens the screen with the permissions granted, presses Start and runs the service. */
    private MainActivity start() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        grantAll();
        MainActivity a = open();
        click(a, START);
        service = runStartedService();
        return a;
    }

    private void say(String utterance, String reply) throws InterruptedException {
        finishSpeaking();
        tts().clearLastSpokenText();
        hear(utterance);
        assertEquals(reply, awaitSpoken());
    }

    /** Android hands the running service the next intent that MainActivity sent. */
    private void deliverNextIntent() {
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
    }

    private static void type(MainActivity a, String question) {
        ((EditText) view(a, INPUT)).setText(question);
        click(a, ASK);
    }
}

package com.solveren.home;

import static com.solveren.home.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void opensAsksForPermissionsAndShowsTheAnswer() {
        MainActivity a = open();
        assertEquals("لوجي", a.getTitle().toString());
        assertEquals("لوجي — مساعد البيت", text(a, 0));
        assertEquals("شغّليني", text(a, START));
        assertEquals("احفظ السيرفر", text(a, SAVE));
        assertEquals(Prefs.DEFAULT_SERVER, text(a, SERVER));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(req.requestedPermissions));

        int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED };
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        assertEquals("في أذونات مرفوضة — لازم المايك على الأقل.", text(a, STATUS));

        grantAll();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[3]);
        assertEquals("الأذونات تمام. دوس «شغّليني».", text(a, STATUS));
    }

    @Test public void songsButtonCountsThePhonesSongs() {
        grantAll();
        MainActivity a = open();
        click(a, SONGS);
        assertEquals("مفيش أغاني. حط شوية أغاني في فولدر Music على التليفون.", text(a, STATUS));

        songs("أغنية واحد", "أغنية اتنين");
        click(a, SONGS);
        assertEquals("عندك 2 أغنية على التليفون. قول: «يا لوجي شغّلي …»", text(a, STATUS));
        assertEquals(text(a, STATUS), ShadowToast.getTextOfLatestToast());
    }

    @Test public void saveStoresTheServerTrimmedOrTheDefault() {
        MainActivity a = open();
        ((EditText) view(a, SERVER)).setText("  http://127.0.0.1:8765//  ");
        click(a, SAVE);
        assertEquals("http://127.0.0.1:8765", text(a, SERVER));
        assertEquals("http://127.0.0.1:8765", Prefs.server(app()));

        ((EditText) view(a, SERVER)).setText("   ");
        click(a, SAVE);
        assertEquals(Prefs.DEFAULT_SERVER, text(a, SERVER));
    }
}

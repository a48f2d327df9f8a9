package com.solveren.home;

import static com.solveren.home.Host.app;
import static com.solveren.home.Host.songs;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules and the song scoring that the voice loop and music rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void normFoldsSpellingAndSpace() {
        assertEquals("اغنيه الي", Text.norm(" أغنيةٌ   إلى "));
        assertEquals("مزيكا", Text.norm("مـزّيكا"));
        assertEquals("", Text.norm(null));
    }

    @Test public void afterWakeTakesTheEarliestAndLongestWakeWord() {
        assertEquals("قول لوجي", Text.afterWake("يا لوجو قول لوجي"));
        assertEquals("ايه الجو", Text.afterWake("يا لوجين ايه الجو"));
        assertEquals("", Text.afterWake("يا لوجي"));
        assertNull(Text.afterWake("ايه الجو"));
    }

    @Test public void musicQueryDropsVerbsFillersAndGenericWords() {
        assertEquals("", Text.musicQuery(Text.norm("شغّلي موسيقى")));
        assertEquals("", Text.musicQuery(Text.norm("شغلي اغنية")));
        assertEquals("", Text.musicQuery(Text.norm("شغلي شوية مزيكا")));
        assertEquals("", Text.musicQuery(Text.norm("اعزفي موسيقى")));
        assertEquals("عمرو دياب", Text.musicQuery(Text.norm("سمعني حبة عمرو دياب")));
        assertNull(Text.musicQuery("ايه الجو"));
    }

    @Test public void isStopKnowsTheStopVerbs() {
        assertTrue(Text.isStop(Text.norm("أقفل الأغنية")));
        assertTrue(Text.isStop("بطل"));
        assertFalse(Text.isStop("ايه الجو"));
    }

    @Test public void scoringIgnoresOneLetterWordsAndKeepsTheEarlierTitleOnTies() {
        songs("انا و انت", "حب ايه", "كل الحب");
        assertEquals("حب ايه", new MusicPlayer(app()).playForCommand("شغلي و حب"));
    }
}

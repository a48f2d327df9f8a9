/*
 * Stateless string helpers: norm() folds spelling variants so spoken and stored text compare
 * equal, afterWake() keeps what follows a wake word, musicQuery() extracts the song part of a play
 * request, and isStop() detects stop verbs. Callers normalize first; playForCommand passes
 * normalized text to musicQuery.
 */
package com.solveren.home;

/** Arabic text helpers for the on-device voice parser. */
public class Text {

    /** Normalize Arabic for matching: strip tashkeel/tatweel, unify alef &
     *  ya/ta-marbuta. */
    public static String norm(String s) {
        if (s == null) return "";
        // The range covers the Arabic harakat plus tatweel, so "أغنيةٌ" loses its tanween and the
        // steps below turn it into "اغنيه".
        s = s.replaceAll("[\\u064B-\\u0652\\u0640]", ""); // diacritics + tatweel
        s = s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا');
        s = s.replace('ى', 'ي');
        s = s.replace('ة', 'ه');
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    /** If the normalized text contains a wake word, return what follows it. */
    public static String afterWake(String n) {
        String[] wake = { "لوجي", "لوجو", "لوجه", "لوجين" };
        int best = -1, blen = 0;
        for (String w : wake) {
            int i = n.indexOf(w);
            // The wake word found earliest in the text wins, and at the same index the longer one,
            // so "لوجين" is not cut to "لوجي"; null comes back when none occurs.
            if (i >= 0 && (best < 0 || i < best || (i == best && w.length() > blen))) { best = i; blen = w.length(); }
        }
        if (best < 0) return null;
        return n.substring(best + blen).trim();
    }

    /** If `cmd` is a play-music command, return the song-name part (may be ""). */
    public static String musicQuery(String cmd) {
        String[] verbs = { "شغلي", "شغل", "سمعني", "هاتلي", "اعزفي", "اعزف", "شغيلي" };
        // Verbs are tried in array order and the first one found anywhere is used, regardless of
        // where it sits in the text.
        for (String v : verbs) {
            int i = cmd.indexOf(v);
            if (i >= 0) {
                String rest = cmd.substring(i + v.length()).trim();
                rest = rest.replaceAll("^(لي|لى|شوية|شويه|حبة|حبه|حاجه|حاجة)\\s+", "");
                // Filler and generic music words are stripped, so a request with no song name
                // yields "" and the caller plays the first track.
                rest = rest.replaceAll("(اغاني|اغنية|اغنيه|موسيقى|موسيقي|مزيكا|طرب)", "");
                rest = rest.replaceAll("\\s+", " ").trim();
                return rest;
            }
        }
        return null;
    }

    /** If `cmd` should stop music. */
    public static boolean isStop(String cmd) {
        return cmd.contains("اقفل") || cmd.contains("وقف")
                || cmd.contains("بطل") || cmd.contains("اسكت")
                || cmd.contains("سكت");
    }
}

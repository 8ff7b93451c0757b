/*
 * Opens a URL in an external viewer and derives trivia timing from a TriviaGame: a trigger's time
 * is the rules display duration plus that trigger's offset.
 */
package com.selrodor.live.utils.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrodor.live.model.trivia.TriggerOffset;
import com.selrodor.live.model.trivia.TriviaGame;

public class Playback {

    public static void openUrl(Context context, String urlspec) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlspec)));
    }

    /**
     * Takes the first trigger whose id matches: rules 5000 ms plus offset 2000 ms gives 7000.
     * Returns -1 when no trigger matches.
     */
    public static long getTriggerOffsetMillis(TriviaGame triviaGame, String triggerId) {
        for (TriggerOffset offset : triviaGame.getTriggers()) {
            if (offset.getTriggerId().equals(triggerId)) {
                return triviaGame.getRulesDisplayDurationMillis() + offset.getOffsetMillis();
            }
        }
        return -1;
    }

    public static int getMaxQuestionScore(TriviaGame triviaGame) {
        // Always 1000 points; the game is not consulted.
        return 1000;
    }
}

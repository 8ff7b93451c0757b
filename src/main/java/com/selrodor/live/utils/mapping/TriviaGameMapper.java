/*
 * Builds a lookup from trigger id to trivia game. A game with several triggers appears under each
 * of them, and the result is null when CUEData has no game list.
 */
package com.selrodor.live.utils.mapping;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.trivia.TriggerOffset;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriviaGameMapper {
    public Map<String, TriviaGame> buildTriviaGameMap(CUEData cueData) {
        List<TriviaGame> triviaList = cueData.getTriviaGames();
        if (triviaList == null) {
            return null;
        }
        // Every trigger of a game points back to that game
        Map<String, TriviaGame> triggerMap = new HashMap<>();
        for (TriviaGame game : triviaList) {
            // Each game's getTriggers must be non-null for this loop. A trigger id shared by two
            // games ends up pointing at the later game in the list.
            for (TriggerOffset offset : game.getTriggers()) {
                triggerMap.put(offset.getTriggerId(), game);
            }
        }
        return triggerMap;
    }
}

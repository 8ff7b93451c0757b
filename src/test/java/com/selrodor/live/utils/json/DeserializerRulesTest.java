/*
 * Checks that the JSON deserializers read their input from a JSON string held in a primitive
 * rather than from nested JSON: flash cues with one to three colours, a filter map, and trigger
 * offsets. Each deserializer is called directly with a null context, so only its own parsing is
 * tested.
 */
package com.selrodor.live.utils.json;

import android.graphics.Color;

import com.google.gson.JsonPrimitive;
import com.selrodor.live.model.alert.CueColors;
import com.selrodor.live.model.alert.LightCue;
import com.selrodor.live.model.photo.FilterMap;
import com.selrodor.live.model.trivia.TriggerOffset;
import com.selrodor.live.utils.json.flash.FlashListDeserializer;
import com.selrodor.live.utils.json.map.MapDeserializer;
import com.selrodor.live.utils.json.trivia.TriggerOffsetListDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeserializerRulesTest {

    @Test
    public void flashListReadsOneToThreeColoursAndGivesAnEmptyListForBadJson() {
        FlashListDeserializer flashes = new FlashListDeserializer();
        List<LightCue> cues = flashes.deserialize(new JsonPrimitive("[{\"colors\": [\"#FF0000\"]},"
                + "{\"colors\": [\"#FF0000\", \"#00FF00\"]}, {\"colors\": [\"#FF0000\", \"#00FF00\", \"#0000FF\"]}]"),
                flashes.getListType(), null);
        // Colours a cue does not list are expected as 0, so a cue with only "#FF0000" gives {RED,
        // 0, 0}.
        int[][] expected = {{Color.RED, 0, 0}, {Color.RED, Color.GREEN, 0}, {Color.RED, Color.GREEN, Color.BLUE}};
        for (int i = 0; i < 3; i++) {
            CueColors colors = cues.get(i).getColors();
            // Comparing the Arrays.toString output makes a failure message show all three colours
            // of the cue at once.
            assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[]{
                    colors.getPrimaryColor(), colors.getSecondaryColor(), colors.getTertiaryColor()}));
        }
        // The string stops in the middle of an object; the deserializer is expected to return an
        // empty list rather than throw.
        assertEquals(Collections.emptyList(), flashes.deserialize(new JsonPrimitive("[{\"type\": 5,"), flashes.getListType(), null));
    }

    @Test
    public void embeddedMapAndTriggerListAreReadFromTheirStrings() {
        FilterMap filters = new MapDeserializer().deserialize(new JsonPrimitive("{\"Red\": \"r.png\", \"Blue\": \"b.png\"}"), FilterMap.class, null);
        // Keys are expected in the order they appear in the string, Red before Blue.
        assertEquals(Arrays.asList("Red", "Blue"), filters.getKeys());
        assertEquals("b.png", filters.getValue("Blue"));
        TriggerOffsetListDeserializer triggers = new TriggerOffsetListDeserializer();
        List<TriggerOffset> offsets = triggers.deserialize(new JsonPrimitive("[{\"triggerId\": \"7\", \"offset\": 1.5}]"), triggers.getListType(), null);
        assertEquals("7", offsets.get(0).getTriggerId());
        // The offset is given in seconds in the JSON and read back in milliseconds, so 1.5 becomes
        // 1500.
        assertEquals(1500, offsets.get(0).getOffsetMillis());
    }
}

/*
 * Checks the lenient opt readers of JsonReader. A value of the wrong type is consumed and the
 * default is returned, and a container of the other kind is skipped whole. End calls skip whatever
 * is left of the current container, and malformed text throws JsonException.
 */
package de.evlator.jsonx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonReaderTest
{
    @Test
    public void optReadersConsumeAValueOfAnotherTypeAndGiveTheDefault() throws JsonException
    {
        final JsonReader reader = new JsonReader("[\"a\", 5, {\"x\": [1]}, \"b\", \"7\", true, 3, null]");
        assertTrue(reader.optBeginArray());
        assertEquals("a", reader.optString(null));
        assertNull(reader.optString(null));
        assertEquals("-", reader.optString("-"));
        assertEquals("b", reader.optString(null));
        // Traced: "7" is a string, so optInt gives -1; true gives -1; optBoolean on 3 gives false;
        // and optInt on null gives the default 5.
        assertEquals(-1, reader.optInt(-1));
        assertEquals(-1, reader.optInt(-1));
        assertFalse(reader.optBoolean(false));
        assertEquals(5, reader.optInt(5));
        assertFalse(reader.hasNext());
        // nothing left: the default, nothing consumed
        assertEquals(9, reader.optInt(9));
        reader.endArray();
    }

    @Test
    public void optBeginSkipsAContainerOfTheOtherKindAndEndSkipsWhatIsLeft() throws JsonException
    {
        final JsonReader reader = new JsonReader("{\"r\": [1, [2, {\"a\": \"]\"}]], \"c\": {\"id\": 4, \"n\": \"x\"}, \"i\": 2.9}");
        assertTrue(reader.optBeginObject());
        assertEquals("r", reader.nextName());
        // The skipped array holds a "]" inside a string, which must not end it.
        assertFalse(reader.optBeginObject());
        assertEquals("c", reader.nextName());
        assertFalse(reader.optBeginArray());
        assertEquals("i", reader.nextName());
        // 2.9 is read as 2.
        assertEquals(2, reader.optInt(0));
        reader.endObject();

        final JsonReader partial = new JsonReader("[{\"id\": 4, \"skip\": [1, 2]}, 8]");
        assertTrue(partial.optBeginArray());
        assertTrue(partial.optBeginObject());
        assertEquals("id", partial.nextName());
        assertEquals(4, partial.optInt(0));
        // Skips the rest of the object, the "skip" array included, leaving 8 as the next value.
        partial.endObject();
        assertEquals(8, partial.optInt(0));
        partial.endArray();
    }

    @Test(expected = JsonException.class)
    public void malformedTextThrows() throws JsonException
    {
        final JsonReader reader = new JsonReader("[1 2]");
        reader.optBeginArray();
        reader.optInt(0);
        reader.optInt(0);
    }
}

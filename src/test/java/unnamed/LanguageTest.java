/*
 * Checks the language list and switching: LanguageStrings.load reads a list naming each language
 * and its strings, and select loads one language's table and drops the lines of the table it
 * replaces. An index out of range, or a table whose file fails to load, leaves the selection where
 * it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void loadsTheListThenTheSelectedLanguagesLines() throws Exception {
        LanguageStrings.load("/lng/list.lnd");
        LanguageStrings strings = LanguageStrings.getInstance();
        assertEquals("English", strings.getStrings()[0]);
        assertEquals("Deutsch", strings.getStrings()[1]);
        assertEquals("Sprache", strings.getValue(0, 1));
        assertEquals("the last row, with no line end", "W\u00e4hlen", strings.getValue(1, 1));

        strings.select(1);
        StringTable german = strings.getSelected();
        assertEquals("Deutsch", german.name);
        assertEquals("Hallo", german.getLine(1));
        assertEquals("Zwei\nZeilen", german.getLine(2));
        assertNull("line 0 is never given", german.getLine(0));

        strings.select(0);
        assertEquals("Hello", strings.getSelected().getLine(1));
        assertNull("the other language is dropped", german.lines);
        strings.select(5);
        assertEquals(0, strings.selectedIndex);

        Field entries = LanguageStrings.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((StringTable) ((Vector) entries.get(strings)).elementAt(1)).path = "/lng/none.lng";
        strings.select(1);
        assertEquals("a file that fails keeps the language", 0, strings.selectedIndex);
        assertEquals("Hello", strings.getSelected().getLine(1));
    }
}

/*
 * Checks that addItem appends to ITEMS in call order, not sorted by id, and files each item in
 * ITEM_MAP under its first constructor argument, with no extra entries.
 */
package it.talbelor.tsutag.TsuTagClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TsuTagContentTest {
    @Test
    public void keepsItemsInOrderAndById() {
        TsuTagContent content = new TsuTagContent();
        TsuTagItem b = new TsuTagItem("b", "second", null);
        TsuTagItem a = new TsuTagItem("a", "first", null);
        content.addItem(b);
        content.addItem(a);
        assertSame(b, content.ITEMS.get(0));
        assertSame(a, content.ITEMS.get(1));
        assertSame(a, content.ITEM_MAP.get("a"));
        assertEquals(2, content.ITEM_MAP.size());
    }
}

/*
 * Checks the T9 search engine on a small friends list that a helper fills with names under 1024
 * and numbers under 1536. The tests find friends by text, pinyin, initials and keypad digits,
 * narrow the search with its mode bits, and turn Hanzi into a pinyin sort key.
 */
package com.duowan.mobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class T9SearchEngineTest {

    private T9SearchEngine friends() {
        // as ImModule fills it: the nick under 1024 and the im id under 1536, both for the uid
        T9SearchEngine t9 = new T9SearchEngine();
        t9.create();
        t9.addSentence("张三", 1024, 1);
        t9.addSentence("90210", 1536, 1);
        t9.addSentence("李四", 1024, 2);
        t9.addSentence("2233", 1536, 2);
        // Uid 4 has only a number, so only digit keys that match inside that number text can find
        // it.
        t9.addSentence("5266", 1536, 4);
        t9.addSentence("Anna", 1024, 3);
        return t9;
    }

    @Test
    public void findsByTextSpellingInitialsAndKeypadDigits() {
        T9SearchEngine t9 = friends();
        assertArrayEquals(new int[]{1}, t9.search("zhang", 3));
        assertArrayEquals(new int[]{1}, t9.search("zs", 3));
        assertArrayEquals(new int[]{1}, t9.search("张", 3));
        assertArrayEquals(new int[]{3}, t9.search("ANN", 3));
        // keypad: l-i-s-i is 5-4-7-4, a-n-n-a is 2-6-6-2
        assertArrayEquals(new int[]{2}, t9.search("5474", 3));
        assertArrayEquals(new int[]{3}, t9.search("2662", 3));
        // digits also match a number text; name matches (1024) come before number matches (1536)
        assertArrayEquals(new int[]{3, 4}, t9.search("266", 3));
        assertArrayEquals(new int[]{1}, t9.search("0210", 3));
    }

    @Test
    public void modeBitsAndEmptyKeysLimitTheSearch() {
        T9SearchEngine t9 = friends();
        // With only MATCH_SPELL set, digit keys find nothing; with only MATCH_T9, letters find
        // nothing; mode 3 in the other tests finds both.
        assertArrayEquals(new int[0], t9.search("5474", T9SearchEngine.MATCH_SPELL));
        assertArrayEquals(new int[0], t9.search("lisi", T9SearchEngine.MATCH_T9));
        // A key of only a space gives null rather than an empty array, while searching an emptied
        // engine gives an empty array.
        assertNull(t9.search(" ", 3));
        t9.removeAllSentences();
        assertArrayEquals(new int[0], t9.search("zhang", 3));
    }

    @Test
    public void sortKeySpellsHanziInPinyin() {
        assertEquals("ZHANG SAN", T9SearchEngine.getPinyinSortKeyOfHanziString("张三"));
        assertEquals("BOB", T9SearchEngine.getPinyinSortKeyOfHanziString("Bob"));
        assertEquals("", T9SearchEngine.getPinyinSortKeyOfHanziString(null));
    }
}

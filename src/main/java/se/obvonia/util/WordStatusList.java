/*
 * Keeps a list of words and narrows it as case-insensitive character sets are recorded for
 * positions: setWordStatus stores a set for one position, then checks every word still in play for
 * an offset at which all recorded positions match. The offset found for each word is kept in
 * starts. A word with no such offset inside its length gets its bit set in bits, and nextIndex
 * then skips it. setWords or clearStatus resets both arrays; the constructor does this with an
 * empty list, so the arrays exist before any other call.
 */
package se.obvonia.util;

import java.util.Stack;

public class WordStatusList {
    protected static final int LONGBITS = 64;

    public static final String[] EMPTY_LIST = new String[0];

    /**
     * One bit per word, packed 64 to a long; a set bit marks a word dropped from the list.
     */
    protected long[] bits;

    public Stack keys = new Stack();
    public StringBuffer realkeys = new StringBuffer();

    public byte[] starts;
    public String[] words;

    public WordStatusList() {
        setWords(EMPTY_LIST);
    }

    public void setWords(String[] words) {
        this.words = words;
        clearStatus();
    }

    public void clearStatus() {
        int size = words.length;
        // Rounds up to whole longs: 65 words need 2 longs, 64 need 1.
        bits = new long[size / LONGBITS + (((size % LONGBITS) > 0) ? 1 : 0)];
        starts = new byte[size];
    }

    public String getWord(int index) {
        return words[index];
    }

    public int getWordStart(int index) {
        return starts[index];
    }

    /**
     * Returns the first index after index whose bit is clear; pass -1 to start from the beginning.
     * Running past the last word, or past the last long, throws ArrayIndexOutOfBoundsException,
     * which callers treat as the end of iteration.
     */
    public int nextIndex(int index) {
        long bit;
        int longIndex;
        bit = 1L << (((index++) + 1) % LONGBITS);
        longIndex = index / LONGBITS;
        while((bits[longIndex] & bit) != 0) {
            if (bit == (1L << (LONGBITS - 1))) {
                bit = 1;
                longIndex++;
            } else {
                bit <<= 1;
            }
            index++;
        }
        if (index >= words.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return index;
    }

    public void setCharacter(int num, char[] k, char valid) {
        // Grows keys and realkeys together to cover num; positions skipped over are left as null
        // in keys and as zero chars in realkeys.
        if (num + 1 > keys.size()) {
            keys.setSize(num + 1);
            realkeys.setLength(num + 1);
        }
        keys.setElementAt(k, num);
        realkeys.setCharAt(num, valid);
    }

    public void setWordStatus(int num, char valid) {
        setWordStatus(num, new char[] {valid}, valid);
    }

    public void setWordStatus(int num, char[] k, char valid) {
        String word;
        int longIndex;
        int index = -1;
        long bit;

        setCharacter(num, k, valid);
        // nextIndex ends the loop with ArrayIndexOutOfBoundsException after the last word
        try {
            while (true) {
                index = nextIndex(index);
                word = words[index];
                longIndex = index / LONGBITS;
                bit = 1L << (index % LONGBITS);
                try {
                    int cnt, start;
                    start = starts[index];
                    // If the new position already matches at the stored offset, the word stays as
                    // it is; otherwise offsets are tried upward from there until every recorded
                    // position matches. Example: with position 0 set to {c}, "scat" fails at
                    // offset 0 on 's' and settles at offset 1.
                    if (find(word.charAt(start + num), k)) {
                        continue;
                    } else {
                        test: while(true) {
                            for (cnt = 0; cnt < keys.size(); cnt++) {
                                if (!find(word.charAt(start + cnt), (char[]) keys.elementAt(cnt))) {
                                    start++;
                                    continue test;
                                }
                            }
                            break;
                        }
                        starts[index] = (byte) start;
                    }
                } catch (IndexOutOfBoundsException x) {
                    // Reading past the end of the word means no offset fits, so the word is
                    // dropped for good.
                    bits[longIndex] |= bit;
                }
            }
        } catch (ArrayIndexOutOfBoundsException x) {
        }
    }

    private boolean find(char key, char[] list) {
        int pos = list.length;
        // Also accepts the key in the opposite case, so 'A' matches a list holding 'a'.
        char alt = Character.isUpperCase(key) ? Character.toLowerCase(key) : Character.toUpperCase(key);
        while (pos-- > 0) {
            char chr = list[pos];
            if (key == chr || alt == chr) {
                return true;
            }
        }
        return false;
    }
}

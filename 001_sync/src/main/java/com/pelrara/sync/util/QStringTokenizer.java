package com.pelrara.sync.util;

/**
 * A StringTokenizer that does not split inside quotes: a delimiter between an opening quote
 * character and the same character closing it is part of the token, and the quotes stay in the
 * token. For example, with delimiter "," and quote "\"", the text
 * <code>"Doe, John" &lt;jd@x.com&gt;,ann@x.com</code> gives <code>"Doe, John" &lt;jd@x.com&gt;</code>
 * and <code>ann@x.com</code>. As with StringTokenizer, runs of delimiters give no empty tokens,
 * and an unclosed quote runs to the end of the text.
 */
public class QStringTokenizer {

    private final String str;
    private final String delimiters;
    private final boolean returnDelims;
    private final String quotes;
    private int position = 0;

    /**
     * @param str          the text to split
     * @param delimiters   the delimiter characters
     * @param returnDelims true to return each delimiter as a token of its own
     * @param quotes       the quote characters
     */
    public QStringTokenizer(String str, String delimiters, boolean returnDelims, String quotes) {
        this.str = str;
        this.delimiters = delimiters;
        this.returnDelims = returnDelims;
        this.quotes = quotes;
    }

    private boolean isDelimiter(int index) {
        return delimiters.indexOf(str.charAt(index)) >= 0;
    }

    private int skipDelimiters(int index) {
        // With returnDelims, nothing is skipped here, so nextToken returns each delimiter as a
        // one-character token.
        if (!returnDelims) {
            while (index < str.length() && isDelimiter(index)) {
                index++;
            }
        }
        return index;
    }

    public boolean hasMoreTokens() {
        // Only looks ahead; position is not moved, so repeated calls give the same answer.
        return skipDelimiters(position) < str.length();
    }

    /**
     * @throws java.util.NoSuchElementException if there are no more tokens
     */
    public String nextToken() {
        position = skipDelimiters(position);
        if (position >= str.length()) {
            throw new java.util.NoSuchElementException();
        }
        final int start = position;
        if (isDelimiter(position)) {
            // only reached with returnDelims
            position++;
            return str.substring(start, position);
        }
        // 0 means no quote is open.
        char openQuote = 0;
        while (position < str.length()) {
            final char c = str.charAt(position);
            if (0 != openQuote) {
                // Only the quote character that opened the quote closes it. With quotes "\"'", the
                // text 'a"b' stays one token, quotes included.
                if (c == openQuote) {
                    openQuote = 0;
                }
            } else if (quotes.indexOf(c) >= 0) {
                openQuote = c;
            } else if (isDelimiter(position)) {
                break;
            }
            position++;
        }
        return str.substring(start, position);
    }
}

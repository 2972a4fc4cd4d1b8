/*
 * Provides one HTML helper suited to the running Android version, so callers can escape text and
 * convert between HTML and Spanned through a single interface. getInstance picks the class on its
 * first call and caches it. Below Jelly Bean, HtmlBase does everything with the oldest platform
 * calls and its own escaper; Html16 adds the platform escapeHtml; from N, Html24 also passes the
 * flags and options through. The int constants copy the platform flag values for callers to pass
 * in.
 */
package com.galravo.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlFactory {

    public static final int TO_HTML_PARAGRAPH_LINES_CONSECUTIVE = Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE;
    public static final int TO_HTML_PARAGRAPH_LINES_INDIVIDUAL = Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL;

    public static final int FROM_HTML_MODE_COMPACT = Html.FROM_HTML_MODE_COMPACT;
    public static final int FROM_HTML_MODE_LEGACY = Html.FROM_HTML_MODE_LEGACY;
    public static final int FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE = Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE;
    public static final int FROM_HTML_SEPARATOR_LINE_BREAK_DIV = Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV;
    public static final int FROM_HTML_SEPARATOR_LINE_BREAK_HEADING = Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING;
    public static final int FROM_HTML_SEPARATOR_LINE_BREAK_LIST = Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST;
    public static final int FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM = Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM;
    public static final int FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH = Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH;
    public static final int FROM_HTML_OPTION_USE_CSS_COLORS = Html.FROM_HTML_OPTION_USE_CSS_COLORS;

    /**
     * getInstance builds this lazily and reuses it for the rest of the process.
     */
    private static HtmlWrapper _instance = null;

    public static HtmlWrapper getInstance() {
        if (_instance == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                _instance = new HtmlBase();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                _instance = new Html16();
            } else {
                _instance = new Html24();
            }
        }
        return _instance;
    }

    /**
     * flags and option take the platform Html values copied above, and an implementation may
     * ignore them.
     */
    public static abstract class HtmlWrapper {
        public abstract String escapeHtml(CharSequence sequence);

        public abstract Spanned fromHtml(String source, int flags);

        public abstract Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler);

        public abstract String toHtml(Spanned text, int option);
    }

    /**
     * Ignores flags and option and calls the platform methods that take neither, so every mode
     * gives the same result.
     */
    @TargetApi(Build.VERSION_CODES.BASE)
    public static class HtmlBase extends HtmlWrapper {

        @Override
        public String escapeHtml(CharSequence text) {
            final StringBuilder out = new StringBuilder();
            // Escapes the whole sequence, and an empty sequence gives an empty string.
            withinStyle(out, text, 0, text.length());
            return out.toString();
        }

        @Override
        public Spanned fromHtml(final String source, int flags) {
            return Html.fromHtml(source);
        }

        @Override
        public Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
            return Html.fromHtml(source, imageGetter, tagHandler);
        }

        @Override
        public String toHtml(Spanned text, int option) {
            return Html.toHtml(text);
        }

        /**
         * Turns <, > and & into entities, and non-ASCII and control chars into numeric references.
         * A run of n spaces becomes n-1 &nbsp; plus one space. Example: three spaces give
         * "&nbsp;&nbsp; ".
         */
        private static void withinStyle(StringBuilder out, CharSequence text,
                                        int start, int end) {
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);

                if (c == '<') {
                    out.append("&lt;");
                } else if (c == '>') {
                    out.append("&gt;");
                } else if (c == '&') {
                    out.append("&amp;");
                } else if (c >= 0xD800 && c <= 0xDFFF) {
                    // A valid surrogate pair becomes one reference. Example: D83D DE00 gives
                    // &#128512;. A lone surrogate is dropped.
                    if (c < 0xDC00 && i + 1 < end) {
                        char d = text.charAt(i + 1);
                        if (d >= 0xDC00 && d <= 0xDFFF) {
                            i++;
                            int codepoint = 0x010000 | (int) c - 0xD800 << 10 | (int) d - 0xDC00;
                            out.append("&#").append(codepoint).append(";");
                        }
                    }
                } else if (c > 0x7E || c < ' ') {
                    // Chars above '~' and below space become decimal references, for example 'é'
                    // gives &#233; and a tab gives &#9;.
                    out.append("&#").append((int) c).append(";");
                } else if (c == ' ') {
                    // Example: a lone space stays a plain space, since this loop runs only while
                    // another space follows.
                    while (i + 1 < end && text.charAt(i + 1) == ' ') {
                        out.append("&nbsp;");
                        i++;
                    }

                    out.append(' ');
                } else {
                    out.append(c);
                }
            }
        }
    }

    /**
     * Keeps the HtmlBase conversions and only swaps in the platform escaper, which exists from
     * this level on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static class Html16 extends HtmlBase {
        @Override
        public String escapeHtml(CharSequence text) {
            return Html.escapeHtml(text);
        }
    }

    /**
     * Passes flags and option through to the platform overloads that take them.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static class Html24 extends Html16 {
        @Override
        public Spanned fromHtml(String source, int flags) {
            return Html.fromHtml(source, flags);
        }

        @Override
        public Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
            return Html.fromHtml(source, flags, imageGetter, tagHandler);
        }

        @Override
        public String toHtml(Spanned text, int option) {
            return Html.toHtml(text, option);
        }
    }
}

package com.solvalio.android.pdf.layout;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class used to extract plain text from a page representation.
 *
 */
public class TextExtractor {

    /**
     * The line separator used when formatting extracted text.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The characters used to separate words in the text view.
     */
    private String wordSeparators = " ,/;\n><():?&";

    /**
     * The quotation characters used at the beginning of a set of quotes.
     */
    private char[] openQuotes = {'"', (char) 0x201C, (char) 0x2018, (char) 0x201A};

    /**
     * The quotation characters used at the end of a set of quotes.
     */
    private char[] closeQuotes = {'"', (char) 0x201D, (char) 0x2019, (char) 0x201B};

    /**
     * The suffix trimmed from the end of a word.
     */
    private String periodString = ".";

    private Vector lines;

    /**
     * Creates a new TextExtractor object.
     */
    public TextExtractor(Vector lines) {
        this.lines = lines;
    }

    /**
     * Returns true if the given character <toFind> is in the array <chars>.
     */
    private boolean containsChar(char[] chars, char toFind) {
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == toFind) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the content for the current selection as text.
     */
    public String toText() {
        StringBuffer buffer = new StringBuffer();
        if (lines != null) {
            // Sorts the caller's Vector in place; its elements must be mutually Comparable.
            Collections.sort(lines);
            appendLines(lines, buffer);
        }
        return buffer.toString();
    }

    /**
     * Groups the given items into lines and appends each line's text to the given StringBuffer object.
     */
    public void appendLines(Vector lines, StringBuffer text) {
        Vector<TextLine> outputLines = TextLine.group(lines, true);
        for (int i = 0; i < outputLines.size(); i++) {
            text.append(outputLines.get(i).getText());
            text.append(LINE_SEPARATOR);
        }
    }

    /**
     * Returns a Vector with a snapshot of each line in the current selection.
     */
    public Vector getLineTexts() {
        Vector texts = new Vector();
        if (lines != null) {
            Collections.sort(lines);
            Vector<TextLine> outputLines = TextLine.group(lines, true);
            for (int i = 0; i < outputLines.size(); i++) {
                texts.add(outputLines.get(i).snapshot());
            }
        }
        return texts;
    }

    /**
     * Returns a Vector with a snapshot of each word in the current selection.
     */
    public Vector getWords() {
        Vector words = new Vector();
        if (lines != null) {
            Collections.sort(lines);
            Vector<TextLine> outputLines = TextLine.group(lines, false);
            for (int i = 0; i < outputLines.size(); i++) {
                TextLine line = outputLines.get(i);
                String txt = line.getText();
                int start = 0;
                int end = 0;
                // Each separator ends the current word and is skipped, so consecutive separators
                // add no empty words. Example: "a, b" yields "a" and "b".
                while (end < txt.length()) {
                    if (wordSeparators.indexOf(txt.charAt(end)) != -1) {
                        if (end != start) {
                            words.add(line.substring(start, end).snapshot());
                        }
                        start = ++end;
                    } else {
                        ++end;
                    }
                }
                // Keeps the last word of a line that does not end with a separator.
                if (end != start) {
                    words.add(line.substring(start, end).snapshot());
                }
            }
        }
        return words;
    }

    /**
     * Returns a Vector of Strings, one element for each selected word, with trailing periods
     * and surrounding quotation marks trimmed.
     */
    public Vector getTrimmedTokens() {
        Vector v = new Vector();

        if (lines != null) {
            Collections.sort(lines);
            StringBuffer txt = new StringBuffer();
            appendLines(lines, txt);
            // Lines are joined with LINE_SEPARATOR before tokenizing; only characters in
            // wordSeparators split tokens.
            StringTokenizer stFinder = new StringTokenizer(txt.toString(), wordSeparators, false);
            while (stFinder.hasMoreElements()) {
                String currWord = stFinder.nextElement().toString();

                // Trailing periods are trimmed before quotes, so a period inside a closing quote
                // survives. Example: "end." in straight quotes becomes end. with its period kept.
                // Words made only of periods and quotes become empty and are dropped.
                while (currWord.length() > 0 && currWord.endsWith(periodString))
                    currWord = currWord.substring(0,currWord.length() - 1);

                // The straight double quote is in both arrays, so it is trimmed from either end.
                while (currWord.length() > 0 && containsChar(openQuotes, currWord.charAt(0)))
                    currWord = currWord.substring(1);

                while (currWord.length() > 0 && containsChar(closeQuotes, currWord.charAt(currWord.length() - 1)))
                    currWord = currWord.substring(0,currWord.length() - 1);

                if (currWord.length() >= 1)
                    v.add(currWord);
            }
        }

        return v;
    }
}

/*
 * Stateless string helpers. removeNewLines folds line breaks into spaces, and parse and the
 * comma-list methods split and join on delimiter characters. stringToProps and propsToString
 * convert between Properties and key=value lists, and wordWrap joins the lines that breakLines
 * cuts at whitespace. Each helper except removeNewLines and main returns null for a null first
 * argument.
 */
package landavio.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/*
* Static stateless util class
*/
public class ParseUtil {
    /**
     * Used as a StringTokenizer delimiter set, so the comma and the space each split on their own
     * and runs collapse: "a, b,c d" parses to four items.
     */
    public static final String LIST_DELIM = ", ";
    public static final String KV_DELIM = "=";

    //replaces a line break (and a break character following it) with a single
    //space unless whitespace already surrounds it
    public static String removeNewLines(final String str) {
        StringBuffer ret = new StringBuffer();
        int i=0;
        char c= 0;
        int len = str.length();
        for(i=0; i<len; i++) {
            c = str.charAt(i);
            // Only the chars '\n' and '\r' count as a break.
            if(c == '\n' || c == '\r') {
                // Also consumes a following break character; e.g. "a\r\nb" gives "a b", and a break
                // at the very end is dropped.
                i++;
                if(i>=len) {
                    break;
                }
                c = str.charAt(i);
                if(c != '\n' && c != '\r') {
                    // i-2 is the character before the break, and a space goes in only when neither
                    // it nor the character after the break is whitespace. A break at index 0
                    // counts as having no whitespace before it. "a\nb" gives "a b", while "a \nb"
                    // keeps its single original space.
                    if(!(i>1 && Character.isWhitespace(str.charAt(i-2))) &&
                         !Character.isWhitespace(c)) {
                        ret.append(' ');
                    }
                    // Steps back so the loop's own increment lands on the character after the
                    // break and copies it.
                    i--;
                } else if(!(i>1 && Character.isWhitespace(str.charAt(i-2))) &&
                            !((i+1)<len && Character.isWhitespace(str.charAt(i+1)))) {
                    // Both characters of a two-character break are consumed, and the check looks
                    // at the character after the pair. Breaks count as whitespace, so "a\r\n" ends
                    // as "a " while "a\n" ends as "a".
                    ret.append(' ');
                }
            } else {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    // --------                Generic String Parsing Utilities
    public static String[] parse(String target, String delim)
    {
        if(target==null) {
            return null;
        }
        // Every delimiter character splits on its own and empty tokens are skipped, so an empty or
        // all-delimiter target gives an empty array.
        StringTokenizer st = new StringTokenizer(target, delim);
        int count = st.countTokens();
        String[] ret = new String[count];
        for(int i=0; i<count; i++) {
            ret[i] = st.nextToken();
        }
        return ret;
    }

    public static String[] commaListToArray(String theList) {
        return parse(theList, LIST_DELIM);
    }

    public static String arrayToCommaList(String[] list) {
        if(list==null) {
            return null;
        }
        StringBuffer ret = new StringBuffer();
        for(int i=0; i<list.length; i++) {
            // Elements are joined unchanged, so one holding a comma or space, or an empty one,
            // does not come back as the same item through commaListToArray.
            ret.append((i==0 ? "" : LIST_DELIM) + list[i]);
        }
        return ret.toString();
    }

    // --------                Implementation-Specific-Methods
    public static Properties stringToProps(String propsString) {
        if(propsString==null) {
            return null;
        }
        String keyAndValue = null;
        int pos = -1;
        final Properties ret = new Properties();
        // Pairs are split on the same comma and space characters, so a value containing either is
        // cut apart.
        StringTokenizer st = new StringTokenizer(propsString, LIST_DELIM);
        while(st.hasMoreTokens()) {
            keyAndValue = st.nextToken();
            pos = keyAndValue.indexOf(KV_DELIM);
            // pos>0 drops tokens with no '=' or an empty key. The split is at the first '=', so
            // "a=b=c" maps a to "b=c", and "a=" maps a to an empty value.
            if(pos>0 && pos < keyAndValue.length()) {
                ret.put(keyAndValue.substring(0, pos), keyAndValue.substring(pos+1, keyAndValue.length()));
            }
        }
        return ret;
    }

    public static String propsToString(final Properties props) {
        if(props==null) {
            return null;
        }
        final StringBuffer ret = new StringBuffer();
        // Keys come in the table's own enumeration order, not sorted, and defaults held behind the
        // Properties are not listed.
        final Enumeration en = props.keys();
        String theKey = null;
        boolean first = true;
        while(en.hasMoreElements()) {
            theKey = (String)en.nextElement();
            if(first) {
                first = false;
            } else {
                ret.append(LIST_DELIM);
            }
            ret.append(theKey);
            ret.append(KV_DELIM);
            ret.append(props.getProperty(theKey));
        }
        return ret.toString();
    }

    public static String wordWrap(String target, final int maxLineLen, boolean enforceHardBreakLimit) {
        return wordWrap(target, maxLineLen, enforceHardBreakLimit, System.getProperty("line.separator", "\r\n"));
    }

    //trims
    public static String wordWrap(String target, final int maxLineLen, boolean enforceHardBreakLimit, String lineTerminator) {
        if(target==null) {
            return null;
        }
        final String[] lines = breakLines(target, maxLineLen, enforceHardBreakLimit);
        StringBuffer ret = new StringBuffer();
        for(int i=0; i<lines.length; i++) {
            if(i!=0) {
                ret.append(lineTerminator);
            }
            ret.append(lines[i]);
        }
        return ret.toString();
    }

    //trims
    public static String[] breakLines(String target, final int maxLen, boolean enforceHardBreakLimit) {
        if(target==null) {
            return null;
        }
        // Whitespace around the whole text is dropped first, so whitespace-only input also gives
        // an empty array.
        target = target.trim();
        if(target.length()==0) {
            return new String[0];
        }
        ArrayList ret = new ArrayList();
        int i=0;
        boolean broke = false;
        int len = target.length();
        int start = 0;

        while(true) {
            //skip whitespace before each line
            if(start<len &&
                     Character.isWhitespace(target.charAt(start))) {
                start++;
                continue;
            }
            if(start>=len) {
                break;
            }
            if((len - start)<= maxLen) {
                ret.add(target.substring(start, len));
                break;
            }
            broke = false;
            // Searches back from index start+maxLen, which exists because more than maxLen
            // characters remain, so whitespace just after maxLen characters still allows a
            // full-width line. With "The quick brown fox" and maxLen 10, index 10 is 'b' and index
            // 9 a space, giving "The quick" and then "brown fox".
            for(i=start+maxLen; i>=start; i--) {
                if(Character.isWhitespace(target.charAt(i))) {
                    ret.add(target.substring(start, i).trim());
                    // start stays on the whitespace, which the skip at the top of the loop then
                    // passes over.
                    start = i;
                    broke = true;
                    break;
                }
            }
            if(!broke) {
                if(enforceHardBreakLimit) {
                    // With no whitespace in range and the hard limit on, exactly maxLen characters
                    // are cut mid-word: "sdfsdf" at width 2 gives "sd", "fs", "df".
                    ret.add(target.substring(start, start+maxLen).trim());
                    start+=maxLen;
                    broke = true;
                    continue;
                }
                // Without the hard limit the word stays whole: the line runs to the next
                // whitespace past the width, or to the end of the text if none follows.
                for(i=start+maxLen; i<len; i++) {
                    if(Character.isWhitespace(target.charAt(i))) {
                        ret.add(target.substring(start, i).trim());
                        start = i;
                        broke = true;
                        break;
                    }
                }
                if(broke) {
                    continue;
                }
                ret.add(target.substring(start, len).trim());
                break;
            }
        }
        return (String[])ret.toArray(new String[ret.size()]);
    }

    /**
     * Prints wordWrap results for sample strings at widths 2 and 10, with and without the hard
     * limit, separated by dashed lines. The samples include empty, single-character and
     * whitespace-padded input.
     */
    public static void main(String[] args) {
        System.out.println("WTF");
        String s1 = "The quick brown fox jumed over something";
        String s2 = "a b sdfsdfsdfsdfsdfsdfsdfsdfsdfsdfsdf";
        String s3 = "a b c d e" +
        "        f g h i j   ";
        String s4 = "";
        String s5 = "x";
        String s6 = "" +
        "                                     x";
        String s7 = "x" +
        "                                     ";
        System.out.println(wordWrap(s1, 2, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s2, 2, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s2, 2, true));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s3, 2, true));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s3, 2, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s4, 2, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s4, 10, true));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s5, 10, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s5, 10, true));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s6, 10, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s6, 10, true));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s7, 10, false));
        System.out.println("-----------------------");
        System.out.println(wordWrap(s7, 10, true));
        System.out.println("-----------------------");
    }

}

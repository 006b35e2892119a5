package landavio.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Parses the template once into literal and index components, so each format call only
 * concatenates. For example "Hi {0}, {1}" yields "Hi ", index 0, ", ", index 1 and a trailing
 * empty literal.
 */
public class SimpleAsciiTemplate {
    /** the character represents the open brace */
    private static final char OPEN_BRACE = '{';
    /** the character represents the closed brace */
    private static final char CLOSE_BRACE = '}';
    /** the character represents the escape character */
    private static final char ESCAPE = '\\';

    /** components of the template */
    private TemplateComponent[] _templateComponents = null;

    /** should unassigned values be displayed in the final output */
    protected boolean _printUnassigned = false;

    /**
     * Create a new template object from the specified ASCII string.
     * The template is split into an array of components that either
     * represent fixed strings or parameter indices. {0}, {1}, etc.
     * represent these indices.
     *
     * @param template a string that represents the template
     */
    public SimpleAsciiTemplate (String template) {
        Vector templateBitsV = new Vector();
        int pos      = 0;
        int len      = template.length();
        int foundLoc = 0;
        int bitStart = 0;
        TemplateComponent bit = null;
        String numString = null;
        int substInt  = 0;

        while (pos < len) {
            if ((foundLoc = template.indexOf(OPEN_BRACE, pos)) == -1) {
                pos = len;
                continue;
            }

            // check if it is escaped
            if (template.charAt(foundLoc > 0 ? (foundLoc - 1) : foundLoc) == ESCAPE) {
                // A backslash before the brace is dropped and the brace starts the next literal,
                // so "a\{0}" formats as "a{0}". A brace at position 0 is compared with itself, so
                // it is never taken as escaped.
                bit = new TemplateComponent (
                    template.substring(bitStart, foundLoc - 1)
                );
                templateBitsV.addElement(bit);
                bitStart = foundLoc;
                pos = foundLoc + 1;
                continue;
            }

            // find the closing brace
            int closeLoc = template.indexOf(CLOSE_BRACE, foundLoc);
            // An unclosed brace ends parsing, and everything from bitStart on becomes the trailing
            // literal.
            if (closeLoc == -1) {
                pos = len;
                continue;
            }

            // check that we have a number of at most 2 digits
            if ((foundLoc+1 == closeLoc) || (foundLoc+3 < closeLoc)) {
                // Only one or two characters may sit between the braces. Pairs such as "{}" or
                // "{123}" stay in the output as literal text because bitStart does not move.
                pos = closeLoc + 1;
                continue;
            }

            // parse the number within the substring
            try {
                substInt = Integer.parseInt (template.substring(foundLoc + 1, closeLoc));
            } catch (Exception e) {
                // Contents that do not parse, such as "{ab}", are likewise kept verbatim.
                pos = closeLoc + 1;
                continue;
            }

            // Text before the brace is added even when empty, so "{0}{1}" yields "", 0, "", 1, "".
            bit = new TemplateComponent( template.substring(bitStart,foundLoc));
            templateBitsV.addElement(bit) ;
            bit = new TemplateComponent( substInt );
            templateBitsV.addElement(bit);
            bitStart = closeLoc + 1;
            pos = bitStart;
        }

        // add the last piece
        bit = new TemplateComponent( template.substring(bitStart, len) );
        // The trailing piece is always added, so the component array is never empty. A template
        // without placeholders becomes a single literal.
        templateBitsV.addElement(bit);

        // now copy the whole vector into the _templateComponents array
        _templateComponents = new TemplateComponent[templateBitsV.size()];
        Enumeration en = templateBitsV.elements();
        int count = 0;

        while (en.hasMoreElements()) {
            _templateComponents[count++] = (TemplateComponent) en.nextElement();
        }
    }

    /**
     * This sets the _printUnassigned variable.
     * If this is true and an index is supplied that has no
     * matching value, the index surrounded by curly braces is
     * printed, i.e. {6} would appear in the output as {6}.
     * By default this is false
     * @param printUnassigned should unassigned indices be printed
     */
    public void setPrintUnassigned(boolean printUnassigned) {
        _printUnassigned = printUnassigned;
    }

    /**
     * Check the value of the _printUnassigned variable.
     *
     * @return value of _printUnassigned
     */
    public boolean isPrintUnassigned() {
        return _printUnassigned;
    }

    /**
     * Return a string with all tokens substituted using the supplied array.
     * if _printUnassigned is true curly braces will surround invalid indices,
     * otherwise they will be printed as empty strings.
     *
     * @param objects the substitution array
     * @return the completed formatted string
     */
    public ASCIIString format( Object [] objects ) {
        // objects may be null only when the template holds no index components, since literal
        // components never read it.
        ASCIIString ret = new ASCIIString();
        int len = _templateComponents.length;

        for (int i=0; i < len ; i++) {
            ret.append(_templateComponents[i].formatBit ( objects) );
        }

        return ret;
    }

    /**
     * Bit of the template. Either fixed string or substitute
     */
    public class TemplateComponent {
        /**
         * _string stays null only for index components, which is how formatBit tells the two kinds
         * apart.
         */
        ASCIIString  _string = null;
        int         _index  = 0;

        public TemplateComponent (String string) {
            _string = new ASCIIString(string);
        }

        public TemplateComponent (int index) {
            _index = index;
        }

        /**
         * As a non-static inner class this reads the enclosing template's _printUnassigned at
         * format time. A later setPrintUnassigned therefore takes effect without reparsing.
         */
        public ASCIIString formatBit(Object [] subst) {
            if (_string != null) {
                // The same stored instance is returned on every call.
                return _string;
            }

            // output ASCIIString can be
            // 1) the value of the matching entry
            // 2) { _index } if the index is unmatched
            // 3) empty string if not found and print unassigned is false

            if (_index < 0 || _index >= subst.length) {
                return _printUnassigned ?
                    new ASCIIString(new StringBuffer().append(OPEN_BRACE).append(_index).append(CLOSE_BRACE).toString())
                    : new ASCIIString();
            } else {
                Object o = subst[_index];

                // A null entry yields an empty string whatever _printUnassigned is set to.
                if (o == null) {
                    return new ASCIIString();
                } else if (o instanceof ASCIIString) {
                    // An ASCIIString value is returned as is, without conversion.
                    return (ASCIIString) o;
                } else {
                    return new ASCIIString(o.toString());
                }
            }

        }
    }
}

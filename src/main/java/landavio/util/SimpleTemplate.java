package landavio.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Parses the template once into literal and index components. For example "Hi {0}" yields "Hi ",
 * index 0 and a trailing empty literal.
 */
public class SimpleTemplate {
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
     * Create a new template object from the specified string.
     * The template is split into an array of components that either
     * represent fixed strings or parameter indices. {0}, {1}, etc.
     * represent these indices.
     *
     * @param template a string that represents the template
     */
    public SimpleTemplate (String template) {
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
            if (template.charAt(foundLoc > 0 ? (foundLoc - 1) : foundLoc) == '\\') {
                // The backslash is dropped and the brace starts the next literal, so "a\{0}"
                // formats as "a{0}". A brace at position 0 is never taken as escaped.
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
            // An unclosed brace ends parsing and the rest becomes the trailing literal.
            if (closeLoc == -1) {
                pos = len;
                continue;
            }

            // check that we have a number of at most 2 digits
            if ((foundLoc+1 == closeLoc) || (foundLoc+3 < closeLoc)) {
                // "{}" and pairs with more than two characters inside stay in the output as
                // literal text.
                pos = closeLoc + 1;
                continue;
            }

            // parse the number within the substring
            try {
                substInt = Integer.parseInt (template.substring(foundLoc + 1, closeLoc));
            } catch (Exception e) {
                // Unparseable contents such as "{ab}" are kept verbatim.
                pos = closeLoc + 1;
                continue;
            }

            // Empty literals are kept, so "{0}{1}" yields "", 0, "", 1, "".
            bit = new TemplateComponent( template.substring(bitStart,foundLoc));
            templateBitsV.addElement(bit) ;
            bit = new TemplateComponent( substInt );
            templateBitsV.addElement(bit);
            bitStart = closeLoc + 1;
            pos = bitStart;
        }

        // add the last piece
        bit = new TemplateComponent( template.substring(bitStart, len) );
        // Always added, so the component array is never empty.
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
    public String format( Object [] objects ) {
        // objects may be null only when the template has no index components.
        StringBuffer ret = new StringBuffer();
        int len = _templateComponents.length;

        for (int i=0; i < len ; i++) {
            ret.append(_templateComponents[i].formatBit ( objects) );
        }

        return ret.toString();
    }

    /**
     * Bit of the template. Either fixed string or substitute
     */
    public class TemplateComponent {
        /**
         * A null _string marks an index component.
         */
        String  _string = null;
        int     _index  = 0;

        public TemplateComponent (String string) {
            _string = string;
        }

        public TemplateComponent (int index) {
            _index = index;
        }

        /**
         * As an inner class this reads the current _printUnassigned of the enclosing template. A
         * null entry is appended by StringBuffer as the text "null", and other values through
         * toString.
         */
        public String formatBit(Object [] subst) {
            if (_string != null) {
                return _string;
            }

            // output string can be
            // 1) the value of the matching entry
            // 2) { _index } if the index is unmatched
            // 3) empty string if not found and print unassigned is false

            return _index < 0 || _index >= subst.length ?
                _printUnassigned ? new StringBuffer().append(OPEN_BRACE).append(_index).append(CLOSE_BRACE).toString()
                : ""
                : new StringBuffer().append("").append(subst[_index]).toString();
        }
    }
}

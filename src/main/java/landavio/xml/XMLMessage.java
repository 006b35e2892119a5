package landavio.xml;

import java.util.Hashtable;

import landavio.util.ASCIIString;

/**
 * Parses an XML message and builds the value into an XML data tree.
 *
 */
public class XMLMessage
{
  /**
   * One token of lookahead. When m_peeked is set, m_nextToken has already been lexed, and m_pos,
   * m_startPos and m_tokenRep already describe that token. Code that moves m_pos by hand may do so
   * only when no peek is pending.
   */
  private boolean          m_peeked;
  private int              m_nextToken;
  private char[]           m_buf;
  private int              m_pos;
  private int              m_startPos;
  /**
   * Text of the last NAME or QUOTED_STRING token. Other tokens leave it unchanged, so peeking a
   * COLON keeps the prefix just read.
   */
  private String           m_tokenRep;
  /**
   * Maps a lower-cased prefix to its namespace URI for the whole document. A prefix declared on
   * any tag stays in effect for every later tag, not only for descendants.
   */
  private Hashtable        m_nameSpaces;

  /** Root document XMLElement
   */
  protected XMLElement     m_root;

  private static final int UNKNOWN_TOKEN = 0;
  private static final int OPEN_TAG = 1;
  private static final int CLOSE_TAG = 2;
  private static final int ASSIGNMENT = 3;
  private static final int NAME = 4;
  private static final int QUOTED_STRING = 5;
  private static final int CLOSE_ELEMENT = 6;
  private static final int OPEN_META = 7;
  private static final int CLOSE_META = 8;
  private static final int OPEN_CLOSE_TAG = 9;
  private static final int COLON = 10;
  private static final int EOD = 11;
  private static final int OPEN_COMMENT = 12;
  private static final int CLOSE_COMMENT = 13;

  /** Parses in an XML message.
   *
   * @see XMLElement
   *
   * @param inBuf the input
   *
   * @return an XMLMessage instance holding the parsed document.
   *
   * @exception XMLSyntaxException thrown if the input is empty or an error occurred in the syntax of the XML document.
   */
  public static XMLMessage parse(String inBuf)
    throws XMLSyntaxException
  {
    // Null and whitespace-only input are rejected here because the constructor calls toCharArray
    // on the input.
    if (inBuf == null || "".equals(inBuf.trim()))
      throw new XMLSyntaxException("No XML to parse", -1);

    XMLMessage xml = new XMLMessage(inBuf);
    xml.parseInput();
    return xml;
  }

  /**
   * Returns the root element of the parsed document.
   */
  public XMLElement getDocumentRoot()
  {
    return m_root;
  }

  /**
   *  This is the position in the input buffer after it has been parsed.  This position
   *  represents the first char after the document and can be used to chain multiple
   *  documents together.
   *
   */
  public int getFinalPosition()
  {
    // Points just past the root's final '>' (of a close tag or of '/>'). A following document
    // starts at this offset.
    return m_pos;
  }

  /** Encodes a String to be used inside an XML document by encoding
   * any angle brackets, ampersands and quotes.
   *
   *  <p>Keep in mind that there is a different buffer related method to get
   * the identical effect.
   *
   * @param s the String to encode
   * @return the String encoded for an XML document.
   *
   * @see #decodeCharacterData(String)
   *
   */
  public static String encodeCharacterData(String s)
  {
    char[] input = s.toCharArray();
    int    mark = 0, l = input.length, i = 0, j, c;
    StringBuffer buf = null;
    String replacement = null;

    // Example: "a<b" becomes "a&lt;b". The output buffer is created only at the first character
    // that needs escaping. mark is the start of the run not yet copied.
    for(j = l;j > 0;j--)
    {
      switch(c = input[i])
      {
        case '<':
          replacement = "&lt;";
          break;
        case '>':
          replacement = "&gt;";
          break;
        case '"':
          replacement = "&quot;";
          break;
        case '&':
          replacement = "&amp;";
          break;
        case '\'':
          replacement = "&#39;";
          break;
        default:
          replacement = null;
          break;
      }
      if(replacement != null)
      {
        // Leaves 10% headroom for the entities, which are longer than the characters they replace.
        if(buf == null) buf = new StringBuffer((int)(l * 1.1));
        if(i != mark) buf.append(input,mark,i - mark);
        buf.append(replacement);
        mark = i + 1;
      }
      i++;
    }
    // Any replacement moves mark to at least 1, so mark is still 0 only when nothing was replaced.
    // In that case the same instance is returned.
    if(mark == 0) return s;
    if(mark < l) buf.append(input,mark,l - mark);
    return buf.toString();
  }

  /**
   *  An efficient way to encode a buffer into XML compatible format.
   *
   * @see #encodeCharacterData(String)
   *
   */
  public static ASCIIString encodeCharacterData(ASCIIString s)
  {
    // Same scan as the String version, returning s itself when nothing needs escaping.
    int    mark = 0, l = s.length(), i = 0, j, c;
    ASCIIString buf = null;
    String replacement = null;

    for(j = l;j > 0;j--)
    {
      switch(c = s.charAt(i))
      {
        case '<':
          replacement = "&lt;";
          break;
        case '>':
          replacement = "&gt;";
          break;
        case '"':
          replacement = "&quot;";
          break;
        case '&':
          replacement = "&amp;";
          break;
        case '\'':
          replacement = "&#39;";
          break;
        default:
          replacement = null;
          break;
      }
      if(replacement != null)
      {
        if(buf == null) buf = new ASCIIString((int)(l * 1.1));
        if(i != mark) buf.append(s,mark,i - mark);
        buf.append(replacement);
        mark = i + 1;
      }
      i++;
    }
    if(mark == 0) return s;
    if(mark < l) buf.append(s,mark,l - mark);
    return buf;
  }

  /** Decodes a String to be used outside an XML document by
   * expanding any entities.
   *
   * @param s the String to decode
   * @return the decoded String.
   *
   * @see #encodeCharacterData(String)
   *
   */
  public static String decodeCharacterData(String s)
  {
    char[] input = s.toCharArray();
    int    mark = 0, l = input.length, i, j, c;
    StringBuffer buf = null;

    // Expands entities and turns CRLF into LF. Example: "x&#x41;&amp;\r\n" becomes "xA&\n".
    for(i = 0;i < l;i++)
    {
      // Only '&' and '\r' can change the output. Every other character stays in the pending run
      // that starts at mark.
      if((c = input[i]) != '&' && c != '\r') continue;
      if(buf == null) buf = new StringBuffer((int)(l * 1.1));
      if(i != mark) buf.append(input,mark,i - mark);
      /*
      ** If we are seeing an ampersand then check
      ** and see what entity this points to.
      ** If we did not see an ampersand then this is
      ** the carriage return character, which is dropped
      ** when a newline follows it.
      */
      if(c == '&')
      {
        // j finds the ';' that ends this entity. If no ';' follows the '&', mark = i keeps the '&'
        // and the rest of the input as written.
        for(j = i;(j < l && input[j] != ';');j++);
        if(j == l)
        {
          mark = i;
          continue;
        }
        else if(input[++i] == '#')
        {
          int radix;
  
          // "&#65;" and "&#x41;" both give 'A'; 'x' or 'X' selects hex. Digits that
          // Integer.parseInt rejects throw NumberFormatException, not XMLSyntaxException.
          if((c = input[++i]) == 'x' || c == 'X')
          {
            radix = 16;
            i++;
          }
          else radix = 10;
          buf.append((char)Integer.parseInt(new String(input,i,j - i),radix));
        }
        else
        {
          String entity = new String(input,i,j - i);
  
          // Named entities match ignoring case. Unknown names are copied back unchanged, so
          // "&nbsp;" stays "&nbsp;".
          if(entity.equalsIgnoreCase("lt")) buf.append("<");
          else if(entity.equalsIgnoreCase("gt")) buf.append(">");
          else if(entity.equalsIgnoreCase("apos")) buf.append("'");
          else if(entity.equalsIgnoreCase("quot")) buf.append("\"");
          else if(entity.equalsIgnoreCase("amp")) buf.append("&");
          else buf.append(new StringBuffer().append("&").append(entity).append(";").toString());
        }
        // i lands on the ';', and mark = i + 1 below skips it.
        i = j;
      }
      else
      {
        j = i + 1;
        /*
        ** Keep a lone carriage return; skip it when a newline follows.
        */
        if(j == l || input[j] != '\n')
        {
          // A lone '\r' stays in the pending run. A '\r' before '\n' is dropped because mark moves
          // past it, and the '\n' is kept.
          mark = i;
          continue;
        }
      }
      mark = i + 1;
    }
    // The same instance is returned when nothing changed.
    if(mark == 0) return s;
    if(mark < l) buf.append(input,mark,l - mark);
    return buf.toString();
  }

  /** Replaces occurances of carriage return new line with a new line character.
   *
   * @param s the String
   * @return the changed buffer or the same if nothing needed to change.
   *
   * @see #decodeCharacterData(String)
   * @see #encodeCharacterData(String)
   *
   */
  protected static String filterWhitespace(String s)
  {
    // Example: "a\r\nb\rc" becomes "a\nb\rc". Only a CR followed by LF is changed.
    char[] input = s.toCharArray();
    int    mark = 0, l = input.length, i, j, c;
    StringBuffer buf = null;

    for(i = 0;i < l;i++)
    {
      if((c = input[i]) != '\r') continue;
      if(buf == null) buf = new StringBuffer(l);
      if(i != mark) buf.append(input,mark,i - mark);
      // On CRLF both mark and i move to the '\n', so the '\n' is kept and the loop resumes after
      // it.
      j = i + 1;
      /*
      ** Pass by the carriage return if a newline follows.
      */
      if(j == l || input[j] != '\n') mark = i;
      else mark = i = j;
    }
    if(mark == 0) return s;
    if(mark < l) buf.append(input,mark,l - mark);
    return buf.toString();
  }

  /** Parses in an XML message.  This method is called internally.  User
   * applications need to call the static parse method.
   *
   * @see XMLMessage#parse(String)
   *
   * @exception XMLSyntaxException thrown if an error occurred in the syntax of the XML document.
   */
  protected void parseInput()
    throws XMLSyntaxException
  {
    // Fills m_root in place, starting from the empty element made by the constructor.
    parseString(m_root,null);
  }

  /** Creates a new XMLMessage instance and loads it up.
   * @param inBuf the input buffer to load
   */
  protected XMLMessage(String inBuf)
  {
    m_buf = inBuf.toCharArray();
    m_pos = 0;
    m_peeked = false;
    m_nameSpaces = new Hashtable();
    m_root = new XMLElement();
  }

  /** Loads the next XML element into entry specified.
   * Internal usage only.
   * @param entry the XMLElement to populate with this nodes data
   * @param defaultNameSpace the default namespace to plug in when none is defined.
   */
  protected void parseString(XMLElement entry, String defaultNameSpace)
    throws XMLSyntaxException
  {
    int    token, savePos;
    String tagName;

    // Each call consumes one element, from its '<' through its matching close, and leaves m_pos
    // after the final '>'.
    token = getNextToken();
    if(token != OPEN_TAG && token != OPEN_META)
    {
      throw new XMLSyntaxException(new StringBuffer("expecting an open tag in [").append(new String(m_buf)).append("]").toString(), m_startPos);
    }
    else if (token == OPEN_META) // parse past the '<?...?>'
    {
      // Any number of '<?...?>' blocks before an element are skipped, but their content must still
      // lex as tokens. The element that follows them fills this same entry.
      for(;token != CLOSE_META && token != EOD;token = getNextToken());
      if(token == EOD)
      {
        throw new XMLSyntaxException("unexpected end of document", m_pos);
      }
      parseString(entry,defaultNameSpace);
      return;
    }

    token = getNextToken();
    if(token != NAME) throw new XMLSyntaxException("expected tag name", m_startPos);

    // Saved before peeking, because a peeked NAME would overwrite m_tokenRep.
    tagName = m_tokenRep;

    // For "p:tag" the prefix resolves through m_nameSpaces. If p is not declared yet, the raw
    // prefix is kept, and an xmlns:p on this same tag replaces it in parseAttribute.
    if(peekNextToken() == COLON)
    {
      entry.m_nameSpace = (String)m_nameSpaces.get(tagName.toLowerCase());
      if (entry.m_nameSpace == null)
      {
        entry.m_nameSpace = tagName;
      }
      // The first call returns the peeked COLON; the second reads the local name.
      token = getNextToken();
      token = getNextToken();
      if(token != NAME) throw new XMLSyntaxException("expected tag name", m_startPos);
      tagName = m_tokenRep;
    }

    // Only unprefixed elements inherit the enclosing default namespace.
    if (entry.m_nameSpace == null) entry.m_nameSpace = defaultNameSpace;

    entry.m_tagName = tagName;
    token = peekNextToken();

    if(token == NAME)
    {
      String xmlns;

      /*
      ** parseAttribute will return the new namespace if one
      ** was defined.  This means if we encounter another tag after
      ** this one parsed, it needs to know what this tag provided
      ** for a namespace.
      */
      xmlns = parseAttributes(entry);
      token = peekNextToken();

      if(xmlns != null)
      {
        // A plain xmlns on this tag overrides even a prefixed namespace. It also becomes the
        // default for the children parsed below.
        defaultNameSpace = xmlns;
        entry.m_nameSpace = xmlns;
      }
    }

    if(token == CLOSE_TAG)
    {
      // Consumes the peeked '>' and leaves no pending peek, so the helpers below may read and move
      // m_pos directly. The next position is the first character of the content.
      token = getNextToken();
      /*
      ** Look first before trying to parse the value.
      */
      savePos = m_pos;
      // Each pass reads one text run, comment or child, and the loop ends at '</'. savePos is
      // taken before whitespace is skipped, so text keeps its leading spaces.
      while(lookForOpenCloseTag(entry) == false)
      {
        parseValue(entry,savePos,defaultNameSpace);
        savePos = m_pos;
      }
      // Consumes the '</'.
      getNextToken();
      token = getNextToken();
      if(token == NAME)
      {
        if(peekNextToken() == COLON)
        {
          // m_tokenRep still holds the close tag's prefix, because the peeked COLON does not
          // change it. The prefix must resolve to the open tag's namespace or, if undeclared,
          // equal that namespace ignoring case. A close tag without a prefix is not checked
          // against the namespace.
          String matchNS = (String)m_nameSpaces.get(m_tokenRep.toLowerCase());
          if
          (
            entry.m_nameSpace == null ||
            (matchNS != null && !entry.m_nameSpace.equals(matchNS)) ||
            (matchNS == null && !entry.m_nameSpace.equalsIgnoreCase(m_tokenRep))
          )  throw new XMLSyntaxException("mismatched namespace", m_startPos);
          token = getNextToken();
          token = getNextToken();
          if(token != NAME) throw new XMLSyntaxException("expected tag name", m_startPos);
        }
      }
      else
      {
        throw new XMLSyntaxException("expected tag name", m_startPos);
      }
      // Tag names match ignoring case, so <a></A> is accepted.
      if(tagName.equalsIgnoreCase(m_tokenRep) == false)
      {
        throw new XMLSyntaxException(new StringBuffer("mismatched tag names: ").append(tagName).append(" != ").append(m_tokenRep).toString(), m_startPos);
      }
      token = getNextToken();
      if(token != CLOSE_TAG) throw new XMLSyntaxException("expected close tag", m_startPos);
    }
    else if(token == CLOSE_ELEMENT)
    {
      // '/>' marks an empty element, with no content and no close tag.
      token = getNextToken();
    }
    else
    {
      throw new XMLSyntaxException ("expected name or close tag", m_startPos);
    }
  }

  private boolean lookForOpenCloseTag(XMLElement entry)
  {
    boolean foundOpenCloseTag;
    // Checks for '</' after whitespace. Even on false, m_pos is left after the whitespace, so
    // callers keep the earlier position themselves.
    int     savePos = m_pos;

    m_pos = skipWhiteSpace(m_buf,m_pos);
    // With fewer than two characters left the result is false, so parseValue reports the end of
    // the document.
    if(m_buf.length - m_pos >= 2)
    {
      foundOpenCloseTag = m_buf[m_pos] == '<' && m_buf[m_pos + 1] == '/';
      // Whitespace before the close tag is stored with CRLF turned into LF.
      if(foundOpenCloseTag && m_pos != savePos)
      {
        entry.setTrailingWhiteSpace
                (
                  filterWhitespace
                  (
                    new String(m_buf,savePos,m_pos - savePos)
                  )
                );
      }
      return foundOpenCloseTag;
    }
    return false;
  }

  /**
   * Loads the attributes into this XMLElement and populates for xmlns=""
   * @param entry the XMLElement instance to populate
   * @returns the default XMLElement namespace for the object in focus
   */
  private String parseAttributes(XMLElement entry)
    throws XMLSyntaxException
  {
    String defaultNameSpace = null;

    // Reads attributes while the next token is a NAME. Any number of xmlns:p declarations are
    // allowed, but only one plain xmlns.
    for(int token = NAME;token == NAME;)
    {
      String xmlns = parseAttribute(entry);
      if(xmlns != null)
      {
        /*
        ** this should be the default xml name space.
        ** Only can be defined once in a tag.
        */
        if(defaultNameSpace != null)
        {
          throw new XMLSyntaxException
                (
                  "default name space defined twice in one element",
                  m_startPos
                );
        }
        defaultNameSpace = xmlns;
      }
      token = peekNextToken();
    }
    return defaultNameSpace;
  }

  /**
   * Loads an individual attribute
   * @param entry the XMLElement attribute to populate.
   * @return return the new default name space or null
   */
  private String parseAttribute(XMLElement entry)
    throws XMLSyntaxException
  {
    int    token;
    String attrName;

    // Returns the peeked NAME that led parseAttributes here.
    token = getNextToken();
    attrName =  m_tokenRep;

    // "xmlns" matches ignoring case.
    if(attrName.equalsIgnoreCase("xmlns"))
    {
      String nameSpacePrefix = null;

      token = getNextToken();
      if(token == COLON)
      {
        token = getNextToken();
        if(token == NAME)
        {
          nameSpacePrefix = m_tokenRep;
          token = getNextToken();
        }
        else
        {
          throw new XMLSyntaxException
                ("expected namespace prefix", m_startPos);
        }
      }
      if(token == ASSIGNMENT)
      {
        token = getNextToken();
        if(token == QUOTED_STRING)
        {
           // For a plain xmlns the URI becomes this element's namespace and is returned as the new
           // default. Namespace URIs are stored as written, without entity decoding.
           if (nameSpacePrefix == null)
           {
             entry.m_nameSpace = m_tokenRep;
             return m_tokenRep;
           }
           else
           {
             // The prefix is stored lower-cased so lookup ignores case. A later declaration of the
             // same prefix replaces it for the rest of the document.
             m_nameSpaces.put(nameSpacePrefix.toLowerCase(), m_tokenRep);
             // Corrects a namespace taken as a raw prefix when the prefix was used on the tag
             // before being declared there, as in <p:a xmlns:p="u">.
             if(entry.m_nameSpace != null)
             {
               if(entry.m_nameSpace.equalsIgnoreCase(nameSpacePrefix))
                   entry.m_nameSpace = m_tokenRep;
             }
           }
        }
        else
        {
          throw new XMLSyntaxException("expected quoted string", m_startPos);
        }
      }
      else
      {
          throw new XMLSyntaxException("expected =", m_startPos);
      }
    }
    else
    {
      // A prefixed name such as a:b gets COLON here and fails with "expected =", so only xmlns may
      // carry a prefix.
      token = getNextToken();
      if(token == ASSIGNMENT)
      {
        token = getNextToken();
        if(token == QUOTED_STRING)
        {
          // Attribute values are entity-decoded; the quotes are not part of m_tokenRep.
          entry.addAttribute(attrName,decodeCharacterData(m_tokenRep));
        }
        else
        {
          throw new XMLSyntaxException("expected quoted string", m_startPos, errorAround());
        }
      }
      else
      {
        throw new XMLSyntaxException("expected =", m_startPos, errorAround());
      }
    }
    return null;
  }

  /**
    * get value into this node
    * Check to see what type of value.  Either other child
    * elements or Value.
    * @param entry this object will be populated with the names and values found
    * @param startBuffer is the position for start looking in the buffer
   */
  private void parseValue(XMLElement entry, int startBuffer, String defaultNameSpace)
    throws XMLSyntaxException
  {
    int    buflength = m_buf.length, i, l;

    // Reads one item of content: a text run, a comment, the close tag (left unconsumed) or a child
    // element.
    m_pos = skipWhiteSpace(m_buf,m_pos);
    if(m_pos == buflength)
    {
      throw new XMLSyntaxException("unexpected end of document", m_pos);
    }
    if(m_buf[m_pos] != '<')
    {
      /*
      ** Looks like char data. need to gather it all up
      */
      m_pos = startBuffer;
      // For text, the scan restarts at startBuffer so leading whitespace stays part of m_data, and
      // runs up to the next '<'. Text that never reaches a '<' is an error.
      for(i = m_pos,l = buflength - m_pos;l > 0 && m_buf[i] != '<';i++,l--);
      m_pos = i;
      if(m_pos == buflength)
      {
        throw new XMLSyntaxException("unexpected end of document", m_pos);
      }
      String text = decodeCharacterData(new String(m_buf,startBuffer,m_pos - startBuffer));
      entry.m_data = entry.m_data == null ? text : entry.m_data + text;
      // m_pos was moved by hand past the text, so no stale lookahead may remain.
      m_peeked = false;
    }
    else
    {
      /* check whether is a comment */
      if (buflength - m_pos > 3 && m_buf[m_pos + 1] == '!' && m_buf[m_pos + 2] == '-'
              && m_buf[m_pos + 3] == '-')
      {
        // m_pos lands on the second '-'; skipComment starts one further, just after "<!--".
        m_pos += 3;
        skipComment();
        // Parsing continues after the comment; whitespace before the comment is not kept.
        parseValue(entry, m_pos, defaultNameSpace);
      }
      else
      {
        // The close tag is not consumed here. The caller's loop finds it on its next check.
        if (buflength - m_pos > 1 && m_buf[m_pos + 1] == '/')
        {
          /* Closing tag */
          if (m_pos > startBuffer)
          {
            entry.setTrailingWhiteSpace
                    (
                      filterWhitespace
                      (
                        new String(m_buf,startBuffer,m_pos - startBuffer)
                      )
                    );
          }
          return;
        }
        else
        {
          /* open tag of a sub-element */
          XMLElement child = new XMLElement();
          
          // Whitespace before a child becomes that child's leading whitespace.
          if (m_pos > startBuffer)
          {
            child.setLeadingWhiteSpace
                  (
                    filterWhitespace
                    (
                      new String(m_buf,startBuffer,m_pos - startBuffer)
                    )
                  );
          }
          // The child gets this element's default namespace. An xmlns on the child changes the
          // default only inside the child.
          parseString(child, defaultNameSpace);
          entry.addChild(child);
        }
      }
    }
  }

  /*
   * Get the next token from input buffer
   * @desc
   *   The following is created to prevent the calling code
   * to repetitiously deal with white space.
   */

  /**
   * get the next set of characters from the input buffer
   * and return the token found
   */
  private int getNextToken()
    throws XMLSyntaxException
  {
    if(m_peeked)
    {
      m_peeked = false;
      return m_nextToken;
    }
    return advanceToken();
  }

  /**
   * look at the next token without consuming it
   */
  private int peekNextToken()
    throws XMLSyntaxException
  {
    if(!m_peeked)
    {
      // m_pos already moves past the peeked token; the next getNextToken returns it without lexing
      // again.
      m_nextToken = advanceToken();
      m_peeked = true;
    }
    return m_nextToken;
  }

  /**
   * advance underlying pointer in char array to
   * look at the next token.
   */
  private int advanceToken()
    throws XMLSyntaxException
  {
    int    token, l, i, buflength = m_buf.length;
    char   quote;

    m_pos = skipWhiteSpace(m_buf,m_pos);
    // The token's first non-space character, used as the position in syntax errors.
    m_startPos = m_pos;
    if(m_pos == buflength)
    {
      token = EOD;
    }
    else
    {
      token = UNKNOWN_TOKEN;
      switch(m_buf[m_pos])
      {
        case '=':
          token = ASSIGNMENT;
        break;
        case '<':
          // The two-character tokens '</' and '<?' advance m_pos once here and once at the end. A
          // plain '<' is OPEN_TAG and consumes only itself, so the name after it is a separate
          // token.
          if(m_pos + 1 == buflength)
          {
            throw new XMLSyntaxException("unexpected end of document", m_startPos);
          }
          switch(m_buf[m_pos + 1])
          {
            case '/':
              m_pos++;
              token = OPEN_CLOSE_TAG;
            break;
            case '?':
              m_pos++;
              token = OPEN_META;
            break;
            case '!':
              // "<!--" comments are skipped wherever a token is expected. Any other "<!" form,
              // such as a DOCTYPE, is rejected.
              if(m_pos + 3 < buflength && m_buf[m_pos + 2] == '-' && m_buf[m_pos + 3] == '-')
              {
                /* Comment */
                m_pos += 3;
                skipComment();
                /*
                ** Here we are going to ignore it and advance to
                ** the next token.
                */
                return advanceToken();
              }
              else
              {
                throw new XMLSyntaxException("bad comment?", m_startPos);
              }
            default:
              token = OPEN_TAG;
          }
        break;
        case '>':
          token = CLOSE_TAG;
        break;
        case '/':
          if(m_pos + 1 < buflength && m_buf[m_pos + 1] == '>')
          {
            m_pos++;
            token = CLOSE_ELEMENT;
          }
          else throw new XMLSyntaxException("unknown token", m_startPos);
        break;
        case '?':
          if(m_pos + 1 < buflength && m_buf[m_pos + 1] == '>')
          {
            m_pos++;
            token = CLOSE_META;
          }
          else throw new XMLSyntaxException("unknown token", m_startPos);
        break;
        case '\'':
        case '"':
          // Either quote character may open a string, which ends at the next matching one. There
          // is no escape, so '"' may appear inside '...' but not inside "...". The raw text is
          // kept, and callers decode it.
          quote = m_buf[m_pos];
          i = ++m_pos;
          for(l = buflength - m_pos;l > 0 && m_buf[i] != quote;i++,l--);
          m_pos = i;
          if(m_pos == buflength)
          {
            throw new XMLSyntaxException("unexpected end of quoted string", m_startPos);
          }
          token = QUOTED_STRING;
          // m_pos is on the closing quote; the shared m_pos++ steps past it.
          m_tokenRep = new String(m_buf,m_startPos + 1,m_pos - m_startPos - 1);
        break;
        case ':':
          token = COLON;
        break;
        default:
          // Names start like a Java identifier and may also contain '-' and '.', so "node-set" is
          // one NAME. A ':' ends a name, so "p:tag" lexes as NAME COLON NAME.
          if(Character.isJavaIdentifierStart(m_buf[m_pos]))
          {
            i = ++m_pos;
            for(l = buflength - m_pos;l > 0 && (Character.isJavaIdentifierPart(m_buf[i]) || m_buf[i] == '-' || m_buf[i] == '.');i++,l--);
            m_pos = i;
            token = NAME;
            m_tokenRep = new String(m_buf,m_startPos,m_pos - m_startPos);
            // Backs up one so the shared m_pos++ lands on the first character after the name.
            m_pos--;
          }
          else
          {
            throw new XMLSyntaxException("unknown character", m_pos);
          }
      }
      // Every token finishes here, with m_pos on the first character after it.
      m_pos++;
    }
    return token;
  }

  /**
   * increment position pointer to next non-white space character
   * @param pos current position
   * @return new position
   */
  private static int skipWhiteSpace(char[] buf, int pos)
  {
    int l = buf.length - pos;

    while(l > 0 && Character.isWhitespace(buf[pos]))
    {
      pos++;
      l--;
    }
    return pos;
  }

  /**
   * Skip a comment
   */
  private void skipComment()
    throws XMLSyntaxException
  {
    int foundState = 0;

    // States: 0 none, 1 "-", 2 "--", 3 "-->". Extra '-' characters keep state 2, so "--->" also
    // ends a comment, and any other character resets to 0. m_pos ends just past the '>'.
    for(m_pos++;m_pos < m_buf.length && foundState < 3;m_pos++)
    {
      if(foundState < 2 && m_buf[m_pos] == '-') foundState++;
      else if(foundState == 2 && m_buf[m_pos] == '>') foundState++;
      else if(m_buf[m_pos] != '-') foundState = 0;
    }
    if(foundState < 3) throw new XMLSyntaxException("did not find end of comment", m_startPos);
  }

  /**
   * Return as much as 100 characters of input around the area where the parse is at.
   */
  private String errorAround()
  {
    // Takes up to 50 characters on each side, clamped to the buffer. With m_pos 20 in a
    // 200-character buffer this gives characters 0 to 69.
    int start = m_pos - 50;

    if (start < 0) start = 0;

    int end = m_pos + 50;
    if (end > m_buf.length) end = m_buf.length;

    // end is 0 only for an empty buffer.
    if (start == end && start == 0) return "";

    return new String(m_buf, start, end - start);
  }

  /**
    * test part
    */
  static public void main(String args[])
  {
    /* test 8 */
    String test8 = new StringBuffer("<?xml version=\"1.0\"?>").append
    (
      "<node-set>"
      + "<samlp:Request "
      + "IssueInstant=\"2003-03-07T18:23:23Z\" "
      + "MajorVersion=\"1\" MinorVersion=\"0\" "
      + "RequestID=\"Acme_C+vQOBc7WR2Ov++36pmr8Kp9wRo=\" "
      + "xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" "
      + "xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">"
      + "<samlp:AssertionArtifact>AAMW1vdsQqDIxU3Oqt4BLS03MOaj"
      + "+xpl+2ScvUs/r/sfjiddLEL7+N2S</samlp:AssertionArtifact>"
      + "</samlp:Request>"
      + "</node-set>"
    ).toString();
    /* test 9 */
    String test9 = new StringBuffer()
    .append
    (
      "<node-set>"
      + "<?xml version=\"1.0\"?>"
      + "<samlp:Request "
      + "IssueInstant=\"2003-03-07T18:59:34Z\" "
      + "MajorVersion=\"1\" "
      + "MinorVersion=\"0\" "
      + "RequestID=\"Acme_Lfjt6f00bjpvkSax8AYiwRRG1sw=\" "
      + "xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" "
      + "xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">"
      + "<samlp:AssertionArtifact>AAMW1vdsQqDIxU3Oqt4BLS03MOaj"
      + "+zwXgymMBxeJRwfPMeb6fQnmuJEE</samlp:AssertionArtifact>"
      + "</samlp:Request>"
      + "</node-set>"
    ).toString();

    // test8 has the '<?xml?>' before the root. test9 has it inside <node-set>, where parseString
    // skips it and parses the following element as the child. Both use the samlp prefix on a tag
    // before declaring it on that same tag.
    try
    {
      XMLMessage m;
      XMLElement root;
      m = parse(test8);
      root = m.getDocumentRoot();
      System.out.println(new StringBuffer("test8 = \n").append(root.toXMLString()).toString());

      m = parse(test9);
      root = m.getDocumentRoot();
      System.out.println(new StringBuffer("test9 = \n").append(root.toXMLString()).toString());
    }
    catch(XMLSyntaxException ex)
    {
      System.out.println(new StringBuffer("syntax error: ").append(ex.toString()).toString());
    }
    // Exits whether or not parsing failed.
    System.exit(0);
  }
}

/*
 * Pairs an integer ID with an ASCIIString chat group name, both set in the constructor and only
 * read afterwards.
 */
package landavio.presence;

import landavio.util.ASCIIString;

public class ChatGroupEntry {

    public ChatGroupEntry(int id, ASCIIString name) {
        this.m_id = id;
        this.m_groupName = name;
    }

    public int getID() {
        return m_id;
    }

    public ASCIIString getChatName() {
        return m_groupName;
    }

    private int m_id;
    private ASCIIString m_groupName;

}  // end of ChatGroupEntry class

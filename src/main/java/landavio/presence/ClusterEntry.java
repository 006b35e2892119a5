/*
 * Pairs an integer ID with an ASCIIString cluster name, both set in the constructor and only read
 * afterwards.
 */
package landavio.presence;

import landavio.util.ASCIIString;

public class ClusterEntry {

    public ClusterEntry(int id, ASCIIString name) {
        this.m_id = id;
        this.m_clusterName = name;
    }

    public int getID() {
        return m_id;
    }

    public ASCIIString getClusterName() {
        return m_clusterName;
    }

    private int m_id;
    private ASCIIString m_clusterName;

}  // end of ClusterEntry class

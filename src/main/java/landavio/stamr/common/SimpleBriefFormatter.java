/*
 * A java.util.logging Formatter that writes one line per record: a millisecond timestamp, the
 * thread id in brackets, the level, the bare class name and method followed by "::", and then the
 * message. If the record carries an exception, its stack trace follows on the next lines.
 */
package landavio.stamr.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleBriefFormatter extends Formatter {

    private SimpleDateFormat m_dateFormatter;
    private String m_ls;

    /**
     * The pattern has month, day and time to the millisecond but no year.
     */
    SimpleBriefFormatter() 
    {
        m_dateFormatter = new SimpleDateFormat("MMM d HH:mm:ss.SSS");
        m_ls = System.getProperty("line.separator");
    }

    /**
     * Synchronized because the one SimpleDateFormat is shared, and that class is not safe for
     * concurrent use.
     */
    public synchronized String format(LogRecord record) 
    {
        long millis = record.getMillis();
        String time = m_dateFormatter.format(new Date(millis));
        
        StringBuffer buf = new StringBuffer(time);
        
        buf.append('[').append(record.getThreadID()).append(']').append(' ');
        buf.append(record.getLevel().getName()).append(' ');
        StringBuffer cls = new StringBuffer(record.getSourceClassName());
        int ix = cls.indexOf(".");

        // Deletes through each dot in turn, so "a.b.C" becomes "b.C" and then "C".
        while (ix != -1) {
            cls.delete(0, ix +1);
            ix = cls.indexOf(".");
        }

        buf.append(cls);
        record.getSourceMethodName();
        buf.append('.').append(record.getSourceMethodName()).append(":: ");
        buf.append(formatMessage(record));
        buf.append(m_ls);

        if (record.getThrown() != null) {
            // Any exception while printing the trace is dropped, and the line is still returned.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                buf.append(sw.toString());
            } 
            catch (Exception ex) {
            }
        }

        return buf.toString();
    }

}

package landavio.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test helper: runs a main class in a child JVM on this JVM's class path, library path and prefs
 * roots, the way its user starts it, and collects what it prints (stdout and stderr together).
 * Used for mains that call System.exit, loop forever or bootstrap process-wide services.
**/
public class ChildJVM
{
    /**
     * Starts "java mainAndArgs..." in dir; with classpathEnv set, the child's CLASSPATH
     * environment variable is this JVM's class path (for commands the child runs itself).
    **/
    public ChildJVM(File dir, boolean classpathEnv, String[] mainAndArgs)
        throws IOException
    {
        this(dir, null, classpathEnv, mainAndArgs);
    }

    /**
     * As above, with cpFirst (when not null) ahead of this JVM's class path.
    **/
    public ChildJVM(File dir, String cpFirst, boolean classpathEnv, String[] mainAndArgs)
        throws IOException
    {
        String cp = absolute((cpFirst == null ? "" : cpFirst + File.pathSeparator) + System.getProperty("java.class.path"));
        ArrayList cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(cp);
        addProperty(cmd, "java.library.path");
        addProperty(cmd, "java.util.prefs.userRoot");
        addProperty(cmd, "java.util.prefs.systemRoot");
        cmd.addAll(Arrays.asList(mainAndArgs));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);
        if (classpathEnv)
            pb.environment().put("CLASSPATH", cp);
        m_proc = pb.start();
        // a child left running when this JVM ends (System.exit in a test) would outlive the build
        final Process proc = m_proc;
        Runtime.getRuntime().addShutdownHook(new Thread("ChildJVM stop")
        {
            public void run()
            {
                proc.destroy();
            }
        });
        m_reader = new Thread("ChildJVM output")
        {
            public void run()
            {
                InputStream in = m_proc.getInputStream();
                byte[] buf = new byte[4096];
                try
                {
                    int n;
                    while ((n = in.read(buf)) != -1)
                    {
                        synchronized (m_out)
                        {
                            m_out.append(new String(buf, 0, n, "ISO-8859-1"));
                            m_out.notifyAll();
                        }
                    }
                }
                catch (IOException ignore)
                {
                }
            }
        };
        m_reader.setDaemon(true);
        m_reader.start();
    }

    /**
     * Waits until the output holds text, at most timeout ms; returns whether it does.
    **/
    public boolean waitForOutput(String text, long timeout)
        throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        synchronized (m_out)
        {
            while (m_out.indexOf(text) < 0)
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                m_out.wait(left);
            }
            return true;
        }
    }

    /**
     * Waits for the child to end, at most timeout ms (then kills it and returns -1); returns its
     * exit code once all its output is read.
    **/
    public int waitForExit(long timeout)
        throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (isAlive(m_proc))
        {
            if (System.currentTimeMillis() >= end)
            {
                destroy();
                return -1;
            }
            Thread.sleep(20);
        }
        m_reader.join(timeout);
        return m_proc.exitValue();
    }

    public String getOutput()
    {
        synchronized (m_out)
        {
            return m_out.toString();
        }
    }

    /**
     * Kills the child and waits for it to go.
    **/
    public void destroy()
        throws InterruptedException
    {
        m_proc.destroy();
        m_proc.waitFor();
        m_reader.join(2000);
    }

    /**
     * Runs the main to its end (at most timeout ms) and returns its exit code.
    **/
    public static ChildJVM run(File dir, long timeout, String[] mainAndArgs)
        throws IOException, InterruptedException
    {
        ChildJVM child = new ChildJVM(dir, false, mainAndArgs);
        child.m_exit = child.waitForExit(timeout);
        return child;
    }

    public int getExitCode()
    {
        return m_exit;
    }

    private static boolean isAlive(Process p)
    {
        try
        {
            p.exitValue();
            return false;
        }
        catch (IllegalThreadStateException ex)
        {
            return true;
        }
    }

    private static void addProperty(ArrayList cmd, String name)
    {
        String value = System.getProperty(name);
        if (value != null)
            cmd.add("-D" + name + "=" + value);
    }

    private static String absolute(String path)
    {
        String[] parts = path.split(File.pathSeparator);
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
                ret.append(File.pathSeparator);
            ret.append(new File(parts[i]).getAbsolutePath());
        }
        return ret.toString();
    }

    private Process m_proc;
    private Thread m_reader;
    private StringBuffer m_out = new StringBuffer();
    private int m_exit = -1;

    /** Writes text to a file, UTF-8. */
    public static void write(File f, String text)
        throws IOException
    {
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** A file's text, UTF-8; empty when the file is missing. */
    public static String read(File f)
        throws IOException
    {
        if (!f.exists())
            return "";
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        byte[] b = new byte[(int)f.length()];
        int n = in.read(b);
        in.close();
        return new String(b, 0, Math.max(n, 0), "UTF-8");
    }
}

package landavio.presence;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

// A TimerTask class that monitors keyboard and mouse activity through the Actmon object.
// At regular intervals, as scheduled by the timer, the client is notified whether activity has occurred since the last call.
class ActivityMonitor extends TimerTask {
    /**
     * Installs the native activity hook as soon as the task is created, before any timer run.
     */
    ActivityMonitor(SigPresenceClient pc, Logger log) {
	m_client = pc;
	m_log = log;
	m_monitor = new Actmon();
	m_monitor.setActMonHook(true);
    }

    /**
     * Reports keyboard or mouse activity since the previous run to the client.
     */
    public void run() {
	try {
	    boolean keyboard = m_monitor.actMonHasKeyboardBeenPressed();
	    boolean mouse = m_monitor.actMonHasMouseMoved();
	    m_log.log(Level.FINEST, "Activity: keyboard="+keyboard+
		      ", mouse="+mouse);
	    boolean activity = keyboard | mouse;
	    m_client.notifyKeyboardActivity(activity);
	}
	catch (Exception ex) {
	    m_log.log(Level.SEVERE,
		      "Error sending activity notification: {0}", ex.toString());
	}
    }

    /**
     * Removes the native hook before cancelling, so a cancelled task leaves no hook installed.
     */
    public boolean cancel() {
	m_log.finer("Activity monitor task has been cancelled");
	m_monitor.setActMonHook(false);
	return super.cancel();
    }
    
    private SigPresenceClient m_client;
    private Actmon m_monitor;
    private Logger m_log;
}

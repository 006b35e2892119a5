package landavio.presence;

import java.util.HashMap;

import landavio.util.ASCIIString;

/**
 * This class is used to hold "state" information.   State information is
 * passed through SPP.  Each state has a multi-word name (long name) and
 * has a specific integer value.  WatchStates have a trump concept: each
 * state has a respect semantics with regard to the other states.
 * <P>
 * State name String to state map:
 * <OL>
 * <LI>OFF-LINE -&gt; WatchState.OFF_LINE
 * <LI>IDLE-DND -&gt; WatchState.IDLE_DND
 * <LI>ACTIVE-DND -&gt; WatchState.ACTIVE_DND
 * <LI>TIMED-OUT -&gt; WatchState.TIMED_OUT
 * <LI>IDLE -&gt; WatchState.IDLE
 * <LI>ACTIVE -&gt; WatchState.ACTIVE
 * </OL>
 * State values and names:
 * <OL>
 * <LI>(0) OFF-LINE
 * <LI>(1) TIMED-OUT
 * <LI>(2) IDLE-DND
 * <LI>(3) IDLE
 * <LI>(4) ACTIVE
 * <LI>(5) ACTIVE-DND
 * </OL>
 */
public class WatchState
  {

  /**It holds a map from the name to a WatchState object.*/
  private static HashMap s_byName = new HashMap(7);
  
  /**
   * These values set the trump order: a higher value trumps a lower one, so reordering them
   * changes trumps().
   */
  private static final int STATE_OFF_LINE=0;
  private static final int STATE_TIMED_OUT=1;
  private static final int STATE_IDLE_DND=2;
  private static final int STATE_IDLE=3;
  private static final int STATE_ACTIVE=4;
  private static final int STATE_ACTIVE_DND=5;

  /**
   * Each constructor call puts itself into s_byName. Static fields initialise in textual order, so
   * s_byName must stay declared above these constants or class loading fails.
   */
  public static final WatchState OFF_LINE = new WatchState(STATE_OFF_LINE,"OFF-LINE");
  public static final WatchState IDLE_DND = new WatchState(STATE_IDLE_DND,"IDLE-DND");
  public static final WatchState ACTIVE_DND = new WatchState(STATE_ACTIVE_DND,"ACTIVE-DND");
  public static final WatchState TIMED_OUT = new WatchState(STATE_TIMED_OUT,"TIMED-OUT");
  public static final WatchState IDLE = new WatchState(STATE_IDLE,"IDLE");
  public static final WatchState ACTIVE = new WatchState(STATE_ACTIVE,"ACTIVE");

  /**
   * Get the number of states.
   *
   * @return The number of states.
   */
  public static int getNumStates()
    {
    // Counts the registered names, which is 6 once the class is loaded.
    return(s_byName.size());
    }

  /**
   * Grabs a WatchState object based on "name".
   *
   * @param name The name of the state object we are grabbing.
   * @return The watch state object corresponding to the name.
   * @exception IllegalArgumentException Not a name we've defined.
   */
  public static WatchState toValue(ASCIIString name)
    throws IllegalArgumentException
    {
    WatchState s;

    // HashMap accepts a null key, so both a null name and an unknown name reach the throw below.
    // This method never returns null.
    s = (WatchState)s_byName.get(name);
    if (s==null)
      throw new IllegalArgumentException(new StringBuffer().append("no such watch state ").append(name).toString());
    return(s);
    }

  private int m_enum;

  private ASCIIString m_longName;

  /**
   * Private, so the six constants declared here are the only instances.
   */
  private WatchState(int theEnum,String named)
    {
    m_enum = theEnum;
    m_longName = new ASCIIString(named);
    s_byName.put(m_longName,this);
    }

  /**
   * Get the long name of state.
   *
   * @return State long name
   */
  public ASCIIString getDisplay()
    {
    return(m_longName);
    }

  /**
   * Get the numeric value of the state.
   *
   * @return State numeric rep.
   */
  public int toIndex()
    {
    return(m_enum);
    }

  /**
   * Return true if this state is the same as or trumps the
   * passed in state.
   *
   * @param otherState The state with which this is being compared
   * @return The state comparison.
   */
  public boolean trumps(WatchState otherState)
    {
    // A tie counts as trumping: ACTIVE.trumps(ACTIVE) is true. ACTIVE_DND (5) trumps ACTIVE (4),
    // but IDLE (3) does not trump ACTIVE.
    return(m_enum>=otherState.m_enum);
    }

  /**
   * The DND states also count as active or idle. isActive and isIdle are never both true, and
   * OFF_LINE and TIMED_OUT are neither.
   */
  public boolean isActive()
    {
    return( (m_enum == STATE_ACTIVE) ||
	    (m_enum == STATE_ACTIVE_DND) );
    }

  public boolean isIdle()
    {
    return( (m_enum == STATE_IDLE) ||
	    (m_enum == STATE_IDLE_DND) );
    }

  public boolean isDND()
    {
    return( (m_enum == STATE_ACTIVE_DND) ||
	    (m_enum == STATE_IDLE_DND) );
    }
  } /* end of definition of WatchState class */

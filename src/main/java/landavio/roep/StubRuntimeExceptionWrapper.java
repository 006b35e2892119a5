package landavio.roep;

import java.io.PrintStream;
import java.io.PrintWriter;

import landavio.util.StackUtils;

/**
 * RuntimeException that passes on the message of a wrapped exception and
 * prints its stack trace, kept as text, after its own.
 */
public class StubRuntimeExceptionWrapper extends RuntimeException {

   String m_msg;
   String m_stack;

   public StubRuntimeExceptionWrapper (Exception e) {
      super("Passing through message: " + e.getMessage());
      // The stack is kept as text and e is not set as the cause, so the wrapper holds no reference
      // to e.
      m_stack = StackUtils.stackToString(e);
   }

   /**
    * All three overloads append the wrapped trace after "(chained with)" and must stay in step,
    * since callers may use any of them.
    */
   public void printStackTrace() {
       super.printStackTrace(System.err);
       if (m_stack != null) {
           System.err.println("(chained with)");
           System.err.println(m_stack);
       }
   }

   public void printStackTrace(PrintStream s) {
      super.printStackTrace(s);
       if (m_stack != null) {
           s.println("(chained with)");
           s.println(m_stack);
       }
   }

   public void printStackTrace(PrintWriter s) {
       super.printStackTrace(s);
       if (m_stack != null) {
           s.println("(chained with)");
           s.println(m_stack);
       }
   }

}

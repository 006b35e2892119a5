/*
 * Nested counting loops around a marker string, in which a Debug.on test ends the inner loop once
 * i equals 8.
 */
package landavio;

public class DebugTest {
    public void foo() { 
        String someLongString = "ParseForThisInTheBytecode";
        int i = 0;
       while (true) {
           i++;
           if (i > 0) {
               int j = 0;
               while ((j < i)) {
                   if(Debug.on && i == 8) break;
                   i++;
               }
           }
       }
    }
}

package examples.roep;

import landavio.roep.SigRemote;

/**
 * Example input for Roepc: an interface extending SigRemote, for which it
 * writes Greeter_stub.java and Greeter_skel.java.
 */
public interface Greeter extends SigRemote {
  public String greet(String name);

  public int add(int a, int b);
}

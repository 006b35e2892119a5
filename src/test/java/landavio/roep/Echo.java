package landavio.roep;

/**
 * Remote interface the ROEP tests run through Roepc.
 */
public interface Echo extends SigRemote {
  public String echo(String text);

  public int add(int a, int b);

  public void fail(String why) throws SigRException;
}

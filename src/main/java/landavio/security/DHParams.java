/*
 * Holds a Diffie-Hellman prime, generator and key size. They are either given directly or picked
 * at random from a built-in table of ten prime and generator pairs. The table is built lazily on
 * the first random pick and shared by all instances. The random constructor copies the chosen
 * entry's prime and generator but takes its own key size.
 */
package landavio.security;

import java.io.Serializable;
import java.util.Random;

import landavio.util.Base64;

/**
   DHParams represents the parameters required by the Diffie-Hellman
   algorithm.
   
   @see landavio.security.DHPublicKey
   @see landavio.security.DHPublicValue
*/
public class DHParams
  implements Serializable
{
  private BigInteger m_prime;
  private BigInteger m_generator;
  private int        m_keysize;
  /**
   * Built once by initDHParams; volatile so a thread that reads it as non-null also sees every
   * entry filled in.
   */
  private static volatile DHParams[] m_primes;
  
  /**
     Randomly choose Diffie-Hellman parameters from a fixed table, and include a keysize.
   */
  public DHParams (Random rng, int keysize)
  {
    DHParams p = randomlyChooseDHParams(rng);
    m_prime = p.getPrime();
    m_generator = p.getGenerator();
    m_keysize = keysize;
  }

  public DHParams (BigInteger prime, BigInteger generator, int keysize)
  {
    m_prime = prime;
    m_generator = generator;
    m_keysize = keysize;
  }
  
  /**
     Get the prime.
     
     @return The prime.
   */
  public BigInteger getPrime ()
  {
    return m_prime;
  }
  
  /**
     Get the generator.
     
     @return The generator.
   */
  public BigInteger getGenerator ()
  {
    return m_generator;
  }
  
  /**
     Get the keysize
     
     @return the keysize
   */
  public int getKeySize ()
  {
    return m_keysize;
  }
  
  private DHParams randomlyChooseDHParams (Random rng)
  {
    if (m_primes == null) initDHParams();
    // nextFloat is below 1, so r runs from 0 to length minus one; with ten entries, 0.95 gives
    // index 9.
    int r = (int) (rng.nextFloat() * m_primes.length);
    return m_primes[r];
  }
  
  /**
   * Synchronized and rechecked, so concurrent first callers build the table only once.
   */
  private static synchronized void initDHParams ()
  {
    if (m_primes != null) return;
    // Base64-encoded primes, each followed by its generator
    String[] primes = {
      "AM46q+6S7M1j2ExdMjT0WF7TeZYBsf7KZXelq8DrY84QaX/j" +
      "nHBj9E/uGNFtGVOkMMMWlc+Dx8Q7m6oSx/4yptM=", "2",
      "AJuGOHsZK/yq6xQymo2qmcj5dE1Frv6xkCpz1yWA5Tp4AkXq" +
      "a6uuzqXT5OskB8XHtT2UfokPLo8JhkemRCa8NjM=", "2",
      "ALu6a5K/SSXzUNnZUgSxX7EhWhHvA06u4AB7wQwDd4L9s85R" +
      "Oa0lOPLn4h/a/CblkFSePbz1WcWnA1Y3RwYdRSM=", "2",
      "ANdA2n2CnDc8T850zibZQsLU7lKKvt3N4EajAjAX+CT4aKws" +
      "gQZ3vguc+3+JUvPS/UVX9CVtoWjcdEj2swG6CFs=", "2",
      "AOd7N33he2y5HUippmxGSf/a4TUFCzipJ2AX/dNptNcFhijt" +
      "p/iLOIdJdqjFVLDt0t3qnsk+lfdVywFtQseYWQM=", "2",
      "AJ08aiNnleu+vayskwK8JuK7NEBMevntpI30eWTmp3jwZsL+" +
      "TgO9tQTj+WLPjm7jo5r8j1OqpgFLwMMmNNt1tHM=", "2",
      "AJUr8+l2Du5NfkvH+qFOmpAufMM4NGBfljICRBwCUmTITl5R" +
      "fvdLys7K4Ns3pemYeq5MVA3ROdd9FiIIba0N4LM=", "2",
      "AMYGC24Vy3BL/PeQNBN8gpTEVa/Z3ua3eBtsZRccsaKe721C" +
      "VjGkRHbsFheXQxReIJCqarotQr/cxRZhP6gfhmM=", "2",
      "AOsGeWj15GY6538qIl5pF78kfUedJKqnSIfy1Y52CdJ0gPyk" +
      "mT0AbBiDwBeWBDF5bc1jUWnKK7n5aYAvEGg2cIs=", "2",
      "AJeXeQRytFoSfyi2/mB2aUrRuLLqUPvJ5IKlMmOjaU1m2wck" +
      "Q4uSZzABFk67/SP+HS063UdBxUBMrDS9udrUP9s=", "2"
    };
    DHParams[] table = new DHParams[primes.length / 2];
    for (int i=0; i<table.length; i++) {
      // BigInteger reads the decoded bytes as a signed two's-complement value; each generator is a
      // small decimal string.
      BigInteger prime = new BigInteger(Base64.decode(primes[i*2]));
      BigInteger generator = BigInteger.valueOf(Integer.parseInt(primes[i*2+1]));
      // Table entries carry key size 0; the random constructor replaces it with the caller's
      // value.
      table[i] = new DHParams(prime, generator, 0);
    }
    // Assigned only after every entry is set, so readers never see a partly filled table.
    m_primes = table;
  }
}

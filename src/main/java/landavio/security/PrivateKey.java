package landavio.security;

/**
 * Represents a private key from an asymmetric cryptographic system.
 */

public interface PrivateKey
{
  // THIS IS ONLY HERE TO FORCE A PRIVATE KEY TYPE ON METHODS. IT
  // HAS NO METHODS OF ITS OWN.
}

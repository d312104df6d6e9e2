/*
 * Generates a key pair from powers of A modulo M = 2^31 - 1, a prime. Private is A^a and public is
 * A^(M-a-1), so their product is A^(M-1), which is 1 mod M by Fermat's little theorem. Multiplying
 * a value mod M by one key and then by the other therefore returns the original value.
 */
import java.security.SecureRandom;
import java.util.Random;

public class Keys {
  static Random rnd = new SecureRandom();
  private int publicKey;
  private int privateKey;
  final static int M = Integer.MAX_VALUE;
  final static int A = 16807;
  
  public Keys() {
    // a ranges from 100000000 to 2099999999, below M, so M - a - 1 stays positive.
    int a = 100000000 + rnd.nextInt(2000000000);
    privateKey = power(A, a, M);
    publicKey = power(A, M - a - 1, M);
  }
  public int getPrivateKey() {    return privateKey;  }
  public int getPublicKey() {    return publicKey;  }
  public String toString() {
    return "Keys:  Private= "+privateKey+", Public= "+publicKey;
  }
  
  /**
   * Square-and-multiply with long intermediates, since products of two values below 2^31 fit in a
   * long. power(3,5,7): result 3, r 2, r 4, result 12%7 = 5, matching 243 mod 7.
   */
  int power(int base, int exp, int mod) {
    long result = 1;
    long r = base;
    while (exp > 0) {
      if (exp % 2 == 1) result = (r * result) % mod;
      exp = exp / 2;
      r = (r*r) % mod;
    }
    return (int)result;
  }

}

// Fonction de cryptage simpliste utilisant la 
// multiplication modulo M effectuée sur le codage
// hexadécimal des données à crypter.

public class Crypto {

	static final int M = Integer.MAX_VALUE;

 	/**
 	 * Each char gives two hex digits, and each group of three chars forms one space-separated
 	 * token. The last group is padded with "00" and a closing "0" token follows, so "42" gives
 	 * "343200 0".
 	 */
 	public static String encode (String data) {
 		// Converti une chaine en représentation ASCII en hexadécimal.
 		// Le texte a coder est place dans des
 		// contenants de 3 caracteres.
 		StringBuffer h = new StringBuffer (6*data.length());
		int i;
		for (i=0; i<data.length(); i++) {
			int c = data.charAt (i);
			if (c < 0x10) h.append ("0");
			h.append (Integer.toHexString (c));
			if (i%3 == 2) h.append(" ");
		}
		int r = i%3;
		if (r != 0) {
			for (; r<3; r++) h.append("00");
			h.append(" ");
		}
		h.append("0");

		return h.toString();
	}

	public static String cryptInt (int i, int key) {
 		// Converti un entier en representation ASCII en hexadecimal.
		// retourne une version cryptee.
		return crypt(encode (""+i), key);
	}

	public static int decryptInt (String hs, int key) {
		// Decrypte et converti dans sa forme numerique une chaine cryptee.
		return Integer.parseInt (decode(crypt (hs, key)));
	}	  

	public static String crypt (String hs, int key) {
		// Crypte une chaine représentée sous forme hexadécimale.
		String[] hdata = hs.split(" ");
		StringBuffer h = new StringBuffer (5*hs.length()/4);
		// The closing "0" token is skipped here and written again at the end.
		for (int i=0; i<hdata.length-1; i++) {
			int c = Integer.parseInt(hdata[i], 16);
			// The long product keeps c*key from overflowing. Keys' two keys multiply to 1 modulo
			// the prime M, so crypting with one and then the other restores each token.
			int d = (int)(((long)c*key) % M);
			h.append (Integer.toHexString (d)).append(" ");
		}
		return h.append("0").toString();
	}

	public static String decode (String hs) {
		// Aucun cryptage: reconvertit le codage hexadécimal en chaine
		StringBuffer s = new StringBuffer(hs.length()/2);
		String[] hdata = hs.split(" ");
		for (int i=0; i<hdata.length-1; i++) {
			int c = Integer.parseInt(hdata[i], 16);
			// Each token holds up to three 8-bit chars; zero bytes in the two low positions are
			// padding and are dropped.
			char c3 = (char)((c & 0xff0000) >> 16);
			char c2 = (char)((c & 0xff00) >> 8);
			char c1 = (char)(c & 0xff);

			s.append(c3);
			if (c2 != 0) s.append(c2);
			if (c1 != 0) s.append(c1);
		}
		return s.toString();
	}

	public static int getSignature (String chaine, int cle) {
		// invente une signature pour un message
		return (int)(((long)chaine.hashCode() * cle) % M);
	}

	public static boolean checkSignature (int signature, String chaine, int cle) {
		// Verifie la signature
		
		return chaine.hashCode() == ((long)signature * cle) % M;
	}

	public static boolean checkSignature (String signature, String chaine, int cle) {
		// Verifie la signature
		int i = 1;
		try { 
			i = Integer.parseInt(signature); 
		} catch (Exception e) {}
		
		return checkSignature (i, chaine, cle);
	}
}

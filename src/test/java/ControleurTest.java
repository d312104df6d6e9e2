/*
 * Exercises the Controleur outside a running day with two L3 agents on one JADE platform, which
 * demarrer starts once and arreter stops once. Tests read and change the Controleur's robots,
 * parcels and grid directly, then check money, ownership and positions. Where an agent thread must
 * act, they poll with Plateforme.attendre. The robots rv and ra are shared, so positions, loads
 * and money left by one test are what the next test starts from.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetResponder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Point;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// Le Controleur hors journee, avec deux livreurs L3: reventes, deplacements, fin de journee, colis.
public class ControleurTest {
	static Controleur ctl;
	static L3 vendeur, acheteur;
	/**
	 * rv and ra are the Controleur's records for vendeur and acheteur, looked up by AID.
	 */
	static Controleur.Robot rv, ra;

	@BeforeClass
	public static void demarrer() throws Exception {
		ctl = Plateforme.controleur();
		vendeur = Plateforme.demarrer("v", new L3());
		acheteur = Plateforme.demarrer("a", new L3());
		// findRobot runs only after the Controleur's table shows both agents, so the lookups
		// happen after both are registered.
		Plateforme.attendre(() -> ctl.myGui.dataModel.getRowCount() == 2, 10000);
		rv = ctl.findRobot(vendeur.getAID());
		ra = ctl.findRobot(acheteur.getAID());
	}

	@AfterClass
	public static void arreter() throws Exception {
		Plateforme.arreter();
	}

	// une grille neuve et vide
	static Controleur.Piece[][] grilleVide() throws Exception {
		// N + 2 on each side gives indices 0 to N + 1, so a ring of cells surrounds the N by N
		// area; deplacementsSurLaGrille puts a wall in row 0.
		Controleur.Piece[][] g = new Controleur.Piece[Controleur.N + 2][Controleur.N + 2];
		// The private grille field is replaced by reflection; g is the very array the Controleur
		// now uses, so cells written by a test are what doMove sees.
		Field f = Controleur.class.getDeclaredField("grille");
		f.setAccessible(true);
		f.set(ctl, g);
		return g;
	}

	static Controleur.Colis colisDe(Controleur.Robot r) {
		// The parcel is owned by r and listed in its contracts but not in its load, the state of a
		// sold contract not yet picked up.
		Controleur.Colis c = ctl.new Colis();
		c.place();
		c.owner = r.id;
		r.contrats.add(c);
		return c;
	}

	@Test
	public void uneReventeSigneeEstAccepteeParLeControleur() throws Exception {
		Controleur.Colis c = colisDe(rv);
		Contrat contrat = c.getContrat();
		vendeur.contracts.add(contrat);
		acheteur.pos = new Point(c.position);      // sur place, l'acheteur veut le contrat
		int argentV = rv.argent, argentA = ra.argent;

		Plateforme.dans(vendeur, () -> {
			vendeur.addBehaviour(new L3.SellerBehaviour(vendeur, vendeur, contrat));
			return null;
		});
		Plateforme.attendre(() -> c.owner == ra.id, 10000);
		// The seller's gain is the price, and the buyer must have lost exactly that amount.
		int prix = rv.argent - argentV;
		assertTrue(prix > 0);
		assertEquals(argentA - prix, ra.argent);
		assertTrue(ra.contrats.contains(c));
		assertFalse(rv.contrats.contains(c));
		// CONFIRM a l'acheteur et au vendeur
		Plateforme.attendre(() -> acheteur.contracts.contains(contrat) && acheteur.money == ra.argent
				&& !vendeur.contracts.contains(contrat) && vendeur.money == rv.argent, 5000);
	}

	// Offre signee de l'acheteur envoyee au Controleur: les codes de son FAILURE
	static List<String> refus(String nomA, String nomV, Controleur.Colis c, int x, int prix, int heure,
			int cleA, int cleV) throws Exception {
		// Fields are buyer, seller, parcel id, x, y, destination x and y, price and hour; x is a
		// parameter so a wrong position can be sent while y still comes from the parcel.
		String s = nomA+","+nomV+","+c.id+","+x+","+c.position.y+","+c.dest.x+","+c.dest.y+","+prix+","+heure;
		// Passing the wrong key for either signature is how the signature failures are produced.
		return refus(s+"/"+Crypto.getSignature(s, cleA)+","+Crypto.getSignature(s, cleV));
	}

	static List<String> refus(String contenu) throws Exception {
		ACLMessage m = new ACLMessage(ACLMessage.ACCEPT_PROPOSAL);
		m.setProtocol(Constants6802.PROTOCOLE);
		m.addReceiver(ctl.getAID());
		m.setContent(contenu);
		acheteur.send(m);
		ACLMessage[] r = new ACLMessage[1];
		// receive removes the FAILURE from the queue, so the next call waits for its own answer;
		// if none comes within five seconds, attendre fails the test.
		Plateforme.attendre(() ->
				(r[0] = acheteur.receive(MessageTemplate.MatchPerformative(ACLMessage.FAILURE))) != null, 5000);
		return Arrays.asList(r[0].getContent().split(","));
	}

	@Test
	public void lesOffresFautivesSontRefuseesSansRienDeplacer() throws Exception {
		Controleur.Colis c = colisDe(rv);
		String a = acheteur.getLocalName(), v = vendeur.getLocalName();
		int cleA = acheteur.keys.getPrivateKey(), cleV = vendeur.keys.getPrivateKey();
		int x = c.position.x, argentA = ra.argent, argentV = rv.argent;

		// Each call breaks one field of an otherwise valid offer and expects one code; here both
		// signatures use the seller key, so the buyer check fails with 5.
		assertTrue(refus(a, v, c, x, 5, 10, cleV, cleV).contains("5"));            // signature de l'acheteur
		assertTrue(refus(a, v, c, x, 5, 10, cleA, cleA).contains("6"));            // signature du vendeur
		assertTrue(refus(a, v, c, x, 5, -1, cleA, cleV).contains("3"));            // offre expiree
		assertTrue(refus(a, v, c, x, argentA + 1, 10, cleA, cleV).contains("1"));  // acheteur sans le sou
		// A parcel owned by ra, the buyer itself, is refused with code 2, the same code as a
		// parcel already loaded.
		assertTrue(refus(a, v, colisDe(ra), x, 5, 10, cleA, cleV).contains("2"));  // contrat d'un autre
		rv.load.add(c);
		assertTrue(refus(a, v, c, x, 5, 10, cleA, cleV).contains("2"));            // deja charge
		// Removing it again keeps the later offers about a contract that is only sold, not loaded.
		rv.load.remove(c);
		assertTrue(refus(a, v, c, x + 1, 5, 10, cleA, cleV).contains("4"));        // mauvaise position
		assertTrue(refus(a, "inconnu", c, x, 5, 10, cleA, cleV).contains("7"));
		assertTrue(refus("inconnu", v, c, x, 5, 10, cleA, cleV).contains("8"));
		assertTrue(refus("sans separateur").contains("0"));                          // ni '/' ni ','

		// None of the refusals may touch money or ownership.
		assertEquals(argentA, ra.argent);
		assertEquals(argentV, rv.argent);
		assertEquals(rv.id, c.owner);
		assertTrue(rv.contrats.contains(c));
	}

	@Test
	public void deplacementsSurLaGrille() throws Exception {
		Controleur.Piece[][] g = grilleVide();
		g[0][5] = ctl.new Mur();
		Controleur.Robot r = ra;
		r.position = new Point(1, 5);
		g[1][5] = r;
		// From (1,5), direction 7 leads to (0,5), which holds the wall, and direction 3 leads to
		// (2,5).
		r.dir = 7;                                  // un mur: pas de deplacement
		r.doMove();
		assertEquals(new Point(1, 5), r.position);
		r.dir = 3;                                  // case libre
		r.doMove();
		assertEquals(new Point(2, 5), r.position);
		assertSame(r, g[2][5]);
		assertNull(g[1][5]);

		// A new parcel has owner 0, and stepping onto it makes r its owner and moves it from props
		// into r's load.
		Controleur.Colis c = ctl.new Colis();       // colis sans proprietaire: ramasse
		c.position = new Point(3, 5);
		g[3][5] = c;
		ctl.props.add(c);
		r.dir = 3;
		r.doMove();
		assertEquals(new Point(3, 5), r.position);
		assertEquals(r.id, c.owner);
		assertTrue(r.load.contains(c));
		assertFalse(ctl.props.contains(c));
		Plateforme.attendre(() -> acheteur.load.contains(c.getContrat()), 5000);   // Pickup a l'agent

		Controleur.Colis c2 = ctl.new Colis();      // charge pleine (3): le colis reste
		c2.position = new Point(4, 5);
		g[4][5] = c2;
		r.load.add(ctl.new Colis());
		r.load.add(ctl.new Colis());
		r.dir = 3;
		r.doMove();
		assertEquals(new Point(3, 5), r.position);
		assertEquals(0, c2.owner);
		assertSame(c2, g[4][5]);
		// Empties the load so the corner case below starts without parcels.
		r.load.clear();

		// bloque dans un coin de livraison: au cinquieme tour, replace ailleurs et mis a l'amende
		g[3][5] = null;
		r.position = new Point(1, 1);
		g[1][1] = r;
		int argent = r.argent;
		// dir is still 3 from the steps above; four calls leave r at (1,1), and the fifth moves it
		// and takes 10 from its money.
		for (int i = 0; i < 4; i++)
			r.doMove();
		assertEquals(new Point(1, 1), r.position);
		r.doMove();
		assertNotEquals(new Point(1, 1), r.position);
		assertEquals(argent - 10, r.argent);
	}

	@Test
	public void finDeJournee() throws Exception {
		// A robot built by hand, not linked to any running agent, so endDay can be checked with
		// exact numbers.
		Controleur.Robot r = ctl.new Robot(new AID("r", AID.ISLOCALNAME), "r", "Equipe", "K1");
		Controleur.Colis charge = ctl.new Colis(), contrat = ctl.new Colis();
		charge.value = 12;
		contrat.value = 7;
		r.load.add(charge);
		r.contrats.add(charge);                     // un contrat ramasse: dans load et contrats
		r.contrats.add(contrat);
		r.argent = 50;
		r.cfps = 5;
		r.active = true;
		r.endDay();
		// charge is in both load and contrats but is paid once: 50 - 12 - 7 = 31.
		assertEquals(50 - 12 - 7, r.argent);        // contrats non livres: a payer
		// 5/2 is integer division, so cumul_argent is 31 - 2 = 29.
		assertEquals(31 - 5/2, r.cumul_argent);     // moins cfps/2
		assertEquals(1, r.points);                  // actif: un point
		assertTrue(r.load.isEmpty() && r.contrats.isEmpty());
		r.active = false;
		// An inactive robot gains no point on a second endDay.
		r.endDay();
		assertEquals(1, r.points);
	}

	// une offre qui n'est pas un nombre est ecartee de l'enchere; le Controleur continue
	@Test
	public void uneOffreNonNumeriqueEstEcartee() throws Exception {
		boolean[] rejete = new boolean[1];
		Agent farceur = Plateforme.demarrer("f", new Agent());
		// The responder answers each CFP with a PROPOSE whose content is not a number, and records
		// when a REJECT_PROPOSAL comes back.
		farceur.addBehaviour(new ContractNetResponder(farceur, MessageTemplate.MatchPerformative(ACLMessage.CFP)) {
			protected ACLMessage prepareResponse(ACLMessage cfp) {
				ACLMessage offre = cfp.createReply();
				offre.setPerformative(ACLMessage.PROPOSE);
				offre.setContent("beaucoup");
				return offre;
			}
			protected void handleRejectProposal(ACLMessage cfp, ACLMessage offre, ACLMessage rejet) {
				rejete[0] = true;
			}
		});
		// addLivreur runs in the Controleur's own thread through Plateforme.dans, between its
		// behaviours.
		Controleur.Robot rf = Plateforme.dans(ctl, () -> ctl.addLivreur(farceur.getAID(), "Farceur", "K1"));
		int tick = ctl.tick;
		ctl.tick = 1;                               // une seule vente
		try {
			ctl.addBehaviour(new Controleur.SellingBehaviour(ctl, ctl, 0));
			Plateforme.attendre(() -> rejete[0], 10000);
		} finally {
			// tick is restored even if the wait fails, since later tests share ctl.
			ctl.tick = tick;
		}
		// The bidder whose offer was set aside gets no contract.
		assertTrue(rf.contrats.isEmpty());
		rf.up = false;
	}

	// le menage (GCAgent) affiche les vieux messages, meme sans contenu
	@Test
	public void unVieuxMessageSansContenuSAffiche() {
		// Passes as long as dumpMessage throws nothing for a message with no content set.
		ctl.dumpMessage(new ACLMessage(ACLMessage.INFORM));
	}

	@Test
	public void lesColisSontPlacesPresDeLeurCoin() throws Exception {
		// Placement runs on a fresh empty grid.
		grilleVide();
		for (int i = 0; i < 40; i++) {
			Controleur.Colis c = ctl.new Colis();
			c.place();
			Point p = c.position;
			// Each of the 40 parcels must lie within 10 cells of its destination on both axes, and
			// outside forbiddenZone.
			assertTrue(Math.abs(p.x - c.dest.x) <= 10 && Math.abs(p.y - c.dest.y) <= 10);
			assertFalse(ctl.forbiddenZone.contains(p));
			int d = ctl.distance(p, c.dest);
			// The value lies in [10 + d, 10 + 2d); for d = 6 that is 16 to 21.
			assertTrue(c.value >= 10 + d && c.value < 10 + 2*d);
		}
	}
}

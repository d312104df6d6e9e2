/*
 * Checks the choices of the delivery agents: move directions, the Livreur's fetch-and-deliver
 * states, loading at a shared start point, tracing when the log file cannot be created, L3's
 * inventory size, and which bid a seller accepts. Agents are mostly built with new and driven by
 * direct calls; only the seller test starts agents on the platform, which arreter stops once at
 * the end.
 */
import jade.lang.acl.ACLMessage;

import org.junit.AfterClass;
import org.junit.Test;

import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// Les choix des livreurs: directions, trajet du Livreur, chargement, traces, inventaire de L3, vainqueur d'une revente
public class LivreursTest {

	@AfterClass
	public static void arreter() throws Exception {
		Plateforme.arreter();
	}

	// de (10,10) vers chacune des huit directions, puis sur place (8)
	static void huitDirections(BiFunction<Point, Point, Integer> dirOf) {
		// Index d of buts is the expected direction from (10,10): 0 is (9,9), 1 toward smaller y,
		// 3 toward larger x, 5 toward larger y, 7 toward smaller x, with the diagonals between
		// them, and 8 is the start itself.
		Point[] buts = { new Point(9, 9), new Point(10, 5), new Point(15, 5), new Point(15, 10),
				new Point(15, 15), new Point(10, 15), new Point(5, 15), new Point(5, 10), new Point(10, 10) };
		for (int d = 0; d <= 8; d++)
			assertEquals("vers " + buts[d], d, (int)dirOf.apply(new Point(10, 10), buts[d]));
	}

	@Test
	public void dirOfDesTroisLivreurs() {
		huitDirections(new Livreur()::dirOf);
		huitDirections(new Livreur2()::dirOf);
		huitDirections(new L3()::dirOf);
	}

	@Test
	public void leLivreurVaChercherPuisLivre() {
		Livreur l = new Livreur();
		// The first point is where the parcel waits and the second is its destination, as the
		// steps below show.
		l.contracts.add(new Contrat(1, 0, 15, new Point(12, 10), new Point(20, 20)));
		l.position = new Point(10, 10);
		// From (10,10) the parcel at (12,10) lies toward larger x, direction 3; etat is 21 while
		// fetching, 22 while carrying and 20 once idle.
		assertEquals(3, l.pickMove());              // vers le colis
		assertEquals(21, l.etat);
		l.position = new Point(12, 10);
		// Standing on the pickup point, it moves the contract from contracts to load and turns
		// toward (20,20), direction 4.
		assertEquals(4, l.pickMove());              // charge, vers le coin
		assertEquals(22, l.etat);
		assertEquals(1, l.load.size());
		assertTrue(l.contracts.isEmpty());
		l.position = new Point(20, 20);
		l.pickMove();                               // livre: plus rien a faire
		assertEquals(20, l.etat);
		assertTrue(l.load.isEmpty());
		assertNull(l.dest);
	}

	// deux contrats au meme point de depart, le premier deja charge: le second se charge aussi
	@Test
	public void unSecondContratAuMemePointSeCharge() {
		// charge is already loaded; with the agent standing on (5,5), pickMove must load autre as
		// well.
		Contrat charge = new Contrat(1, 0, 15, new Point(5, 5), new Point(1, 1));
		Contrat autre = new Contrat(2, 0, 12, new Point(5, 5), new Point(20, 20));
		L3 l3 = new L3();
		l3.contracts.add(charge);
		l3.contracts.add(autre);
		l3.load.add(charge);
		l3.pos = new Point(5, 5);
		l3.dest = new Point(5, 5);
		l3.pickMove();
		assertEquals(new HashSet<>(Arrays.asList(charge, autre)), l3.load);

		Livreur2 l2 = new Livreur2();
		l2.contracts.add(charge);
		l2.contracts.add(autre);
		l2.load.add(charge);
		l2.pos = new Point(5, 5);
		l2.pickMove();
		assertEquals(2, l2.load.size());
		assertTrue(l2.load.contains(autre));
	}

	// le fichier de trace ne peut etre cree (lien vers un dossier absent): les agents tracent quand meme
	@Test
	public void sansFichierDeTraceLesAgentsContinuent() throws Exception {
		sansFichier(JVAgent.class, "Log6802", () -> new Livreur().trace("essai"));
		sansFichier(JVGuiAgent.class, "GLog6802", () -> new Controleur().trace("essai"));
	}

	static void sansFichier(Class<?> k, String prefixe, Runnable trace) throws Exception {
		// tracef is saved and set to null for the run, then restored in finally.
		Field f = k.getDeclaredField("tracef");
		f.setAccessible(true);
		Object avant = f.get(null);
		Method nom = JVAgent.class.getDeclaredMethod("getNewName", String.class);   // nom commun aux deux traces
		nom.setAccessible(true);
		// getNewName gives the file name the trace would use; a symbolic link with that name
		// points into a missing folder, so the file cannot be created.
		Path lien = Paths.get((String)nom.invoke(null, prefixe));
		Files.createSymbolicLink(lien, Paths.get("absent", "trace"));
		try {
			f.set(null, null);
			// Two calls: the test passes if neither throws.
			trace.run();
			trace.run();
		} finally {
			f.set(null, avant);
			Files.delete(lien);
		}
	}

	@Test
	public void inventaireOptimalDeL3() {
		L3 l3 = new L3();
		l3.NHEURES = 600;
		// With NHEURES at 600, 200 hours left gives 10 and 199 gives (199 - 30) / 15 = 11 by
		// integer division; with 30 hours or fewer left, the inventory is 0.
		int[][] cas = { {400, 10}, {401, (199 - 30) / 15}, {570, 0}, {571, 0} };     // reste 200, 199, 30, 29 heures
		for (int[] c : cas) {
			l3.heure = c[0];
			assertEquals("heure " + c[0], c[1], l3.optInventory());
		}
	}

	@Test
	public void leVendeurChoisitLaPlusHauteOffreAuDessusDeSaReserve() throws Exception {
		Contrat contrat = new Contrat(1, 0, 15, new Point(10, 10), new Point(1, 1));
		L3 l3 = Plateforme.demarrer("l", new L3());
		Livreur2 l2 = Plateforme.demarrer("l", new Livreur2());
		L3.SellerBehaviour v3 = Plateforme.dans(l3, () -> new L3.SellerBehaviour(l3, l3, contrat));
		Livreur2.SellerBehaviour v2 = Plateforme.dans(l2, () -> new Livreur2.SellerBehaviour(l2, l2, contrat));
		// Both agents use the contract from (10,10) to (1,1); 5 and 7 fit distance/3 = 3.
		assertEquals(5, v3.reserve);                 // 2 + distance/3
		assertEquals(7, v2.reserve);                 // 4 + distance/3

		Proposal p4 = new Proposal("a", 4, 0, null), p5 = new Proposal("b", 5, 0, null),
				p7 = new Proposal("c", 7, 0, null), p9 = new Proposal("d", 9, 0, null);
		// L3 accepts an offer equal to its reserve of 5 and none below it; Livreur2, with a
		// reserve of 7, rejects both 4 and 5; among several valid offers, the highest wins.
		assertNull(v3.pickWinner(offres(p4)));
		assertSame(p5, v3.pickWinner(offres(p4, p5)));
		assertSame(p9, v3.pickWinner(offres(p5, p9, p7)));
		assertNull(v2.pickWinner(offres(p4, p5)));
		assertSame(p9, v2.pickWinner(offres(p5, p9, p7)));

		// une offre sans '/' ni signature est ecartee
		ACLMessage sansSignature = new ACLMessage(ACLMessage.PROPOSE);
		sansSignature.setSender(l2.getAID());
		sansSignature.setContent(l2.getLocalName() + ",l,1,10,10,1,1,9,50");
		assertNull(v3.validProposal(sansSignature));
		sansSignature.setSender(l3.getAID());
		sansSignature.setContent(l3.getLocalName() + ",l,1,10,10,1,1,9,50");
		assertNull(v2.validProposal(sansSignature));
	}

	/**
	 * A raw Set, the type pickWinner is given here.
	 */
	static Set offres(Proposal... p) {
		return new HashSet<>(Arrays.asList(p));
	}
}

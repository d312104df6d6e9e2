import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Une partie Test (3 jours de 200 heures) a la Vitesse 4, lancee par START dans la fenetre du Controleur.
// Les tests passent dans l'ordre de leur nom: les controles pendant le premier jour, puis la journee, puis la fin.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartieTest {
	static Controleur ctl;
	static Afficheur afficheur;
	static Livreur l1;
	static Livreur2 l2;
	static L3 l3;
	/**
	 * Compared by identity: a new achatB object shows the Livreur restarted its buying after STOP.
	 */
	static Object achat0;                     // comportement d'achat du Livreur avant le STOP du jour 1

	// observations faites pendant la partie
	static Map<Object, Integer> argent = new HashMap<>();
	static Map<Object, Set<Object>> charges = new HashMap<>();
	static volatile boolean contratsVendus, contratsRecus, livraisonPayee, vuA, vuC, vuB, finie;

	@BeforeClass
	public static void lancerLaPartie() throws Exception {
		ctl = Plateforme.controleur();
		afficheur = Plateforme.demarrer("aff", new Afficheur());
		l1 = Plateforme.demarrer("l", new Livreur());
		l2 = Plateforme.demarrer("l", new Livreur2());
		l3 = Plateforme.demarrer("l", new L3());
		Plateforme.attendre(() -> ctl.myGui.dataModel.getRowCount() == 3 && afficheur.myGui != null
				&& l1.achatB != null, 10000);
		achat0 = l1.achatB;

		// a chaque mise a jour du tableau (fil du Controleur): une livraison paie-t-elle la valeur des colis?
		ctl.myGui.dataModel.addTableModelListener(e -> {
			for (Object o : ctl.myGui.dataModel.getData()) {
				Controleur.Robot r = (Controleur.Robot)o;
				int livre = 0;
				for (Object c : charges.getOrDefault(r, new HashSet<>()))
					if (!r.load.contains(c) && ((Controleur.Colis)c).dest.equals(r.position))
						livre += ((Controleur.Colis)c).value;
				// heure < NHEURES keeps end-of-day settlements from counting as a delivery
				// payment.
				if (livre > 0 && ctl.heure < ctl.NHEURES && r.argent - argent.get(r) == livre)
					livraisonPayee = true;
				contratsVendus |= !r.contrats.isEmpty();
				charges.put(r, new HashSet<Object>(r.load));
				argent.put(r, r.argent);
			}
		});
		// ce que recoivent l'Afficheur et les livreurs
		new Thread(() -> {
			while (!finie) {
				String s = afficheur.positions;
				// Entries are comma-separated, so a kind appears either at the start or after a
				// comma.
				vuA |= s.startsWith("A-") || s.contains(",A-");
				vuC |= s.startsWith("C-") || s.contains(",C-");
				vuB |= s.contains(",B-");
				contratsRecus |= !l1.contracts.isEmpty() || !l2.contracts.isEmpty() || !l3.contracts.isEmpty();
				try { Thread.sleep(10); } catch (InterruptedException ex) { }
			}
		}).start();

		SwingUtilities.invokeAndWait(() -> {
			ctl.myGui.test.setSelected(true);
			// The Test checkbox and speed "4" must be set before START.
			choix(5).setSelectedItem("4");
			Plateforme.composant(ctl.myGui.getContentPane(), JButton.class, b -> b.getText().equals("START")).doClick();
		});
	}

	@AfterClass
	public static void arreter() throws Exception {
		finie = true;
		Plateforme.arreter();
	}

	// la liste deroulante de la fenetre qui a n choix: Vitesse (5), Trace (4)
	static JComboBox choix(int n) {
		return Plateforme.composant(ctl.myGui.getContentPane(), JComboBox.class, c -> c.getItemCount() == n);
	}

	static void choisir(int n, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> choix(n).setSelectedItem(item));
	}

	@Test
	public void controlesDeLaFenetre() throws Exception {
		Plateforme.attendre(() -> ctl.heure > 0, 10000);
		// Speed 0 gives a tick of 1000, about one hour per second. Up to 2 hours in 1.5 s allows
		// for timing jitter.
		choisir(5, "0");
		Plateforme.attendre(() -> ctl.tick == 1000, 5000);
		int h = ctl.heure;
		Thread.sleep(1500);
		assertTrue("Vitesse 0: une heure par seconde", ctl.heure - h <= 2);
		choisir(5, "4");
		Plateforme.attendre(() -> ctl.tick == 100, 5000);
		h = ctl.heure;
		Thread.sleep(1000);
		// A tick of 100 gives about ten hours per second. At least 5 leaves slack for scheduling.
		assertTrue("Vitesse 4: dix heures par seconde", ctl.heure - h >= 5);

		choisir(4, "2");
		Plateforme.attendre(() -> ctl.niveau_trace == 2, 5000);
		choisir(4, "0");
		Plateforme.attendre(() -> ctl.niveau_trace == 0, 5000);
	}

	@Test
	public void journeeDeLivraison() throws Exception {
		// fin du jour: STOP aux livreurs (le Livreur reprend ses achats)
		Plateforme.attendre(() -> l1.achatB != achat0, 60000);
		assertTrue("colis vendus par contract net", contratsVendus && contratsRecus);
		assertTrue("livraison payee de la valeur des colis", livraisonPayee);
		assertTrue("STATE de la grille: agents, colis, charges", vuA && vuC && vuB);

		// myCanvas dessine chaque agent de sa couleur a sa place
		myCanvas canvas = Plateforme.composant(afficheur.myGui.getContentPane(), myCanvas.class, c -> true);
		String[] agent = null;
		for (String p : afficheur.positions.split(","))
			if (p.startsWith("A-")) agent = p.split("-");
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> canvas.paint(image.getGraphics()));
		int id = Integer.parseInt(agent[1]);
		// This samples the centre of the agent's cell. The colour index is (id - 1) modulo the
		// palette size, so id 1 uses color[0].
		int x = canvas.coord(Integer.parseInt(agent[2])) + canvas.DELTA/2;
		int y = canvas.coord(Integer.parseInt(agent[3])) + canvas.DELTA/2;
		assertEquals(Constants6802.color[(id-1) % Constants6802.color.length].getRGB(), image.getRGB(x, y));
	}

	@Test
	public void resultatsDeLaCompetition() throws Exception {
		JTextField message = Plateforme.composant(ctl.myGui.getContentPane(), JTextField.class, t -> true);
		// This allows up to 150 s for the remaining days to finish.
		Plateforme.attendre(() -> message.getText().equals("Fin de Competition"), 150000);
		// FIN: chaque livreur recoit le classement et s'arrete
		Plateforme.attendre(() -> Plateforme.termine(l1) && Plateforme.termine(l2) && Plateforme.termine(l3), 10000);
		// points de fin de partie selon le cumul: 10, 9, 8 au moins
		ArrayList classement = ctl.sort2(ctl.myGui.dataModel.getData());
		for (int i = 0; i < classement.size(); i++)
			assertTrue(((Controleur.Robot)classement.get(i)).points >= 10 - i);
	}
}

/*
 * Starts a Controleur and then one agent of each delivery class, and checks that each agent is
 * listed with its team and receives its ID and grid position.
 */
import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

// Inscription: les livreurs demarres apres le Controleur entrent dans son tableau et recoivent leur ID
public class InscriptionTest {

	/**
	 * The platform is stopped after each test, so the next test starts a new container.
	 */
	@After
	public void arreter() throws Exception {
		Plateforme.arreter();
	}

	@Test
	public void lesLivreursSontInscritsAvecLeurEquipeEtRecoiventLeurId() throws Exception {
		Controleur ctl = Plateforme.controleur();
		Livreur l1 = Plateforme.demarrer("l", new Livreur());
		Livreur2 l2 = Plateforme.demarrer("l", new Livreur2());
		L3 l3 = Plateforme.demarrer("l", new L3());

		MyModel tableau = ctl.myGui.dataModel;
		Plateforme.attendre(() -> tableau.getRowCount() == 3, 10000);
		Map<Object, Object> equipes = new HashMap<>();
		for (int i = 0; i < 3; i++)
			equipes.put(tableau.getValueAt(i, 1), tableau.getValueAt(i, 2));
		assertEquals("Marc Dubois", equipes.get(l1.getLocalName()));
		assertEquals("Prof", equipes.get(l2.getLocalName()));
		assertEquals("Equipe", equipes.get(l3.getLocalName()));

		// message ID: numero et position sur la grille
		Controleur.Robot r1 = ctl.findRobot(l1.getAID());
		Controleur.Robot r2 = ctl.findRobot(l2.getAID());
		Controleur.Robot r3 = ctl.findRobot(l3.getAID());
		// The ID message arrives asynchronously, so positions are compared only once all three IDs
		// match.
		Plateforme.attendre(() -> l1.id == r1.id && l2.id == r2.id && l3.id == r3.id, 10000);
		assertEquals(r1.position, l1.position);
		assertEquals(r2.position, l2.pos);
		assertEquals(r3.position, l3.pos);
	}
}

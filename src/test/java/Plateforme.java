import jade.core.Agent;
import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.core.behaviours.OneShotBehaviour;
import jade.wrapper.AgentContainer;
import jade.wrapper.ControllerException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;

// Aide des tests: une vraie plateforme JADE dans la JVM des tests
// (conteneur principal sur 127.0.0.1, port 1399, sans MTP HTTP).
class Plateforme {
	private static AgentContainer conteneur;
	private static List<Agent> demarres = new ArrayList<>();
	/**
	 * n never resets, so names stay unique for the whole JVM even after arreter.
	 */
	private static int n = 0;

	// Demarre un agent dans le conteneur, comme jade.Boot le fait pour -agents nom:Classe
	static synchronized <A extends Agent> A demarrer(String nom, A agent) throws Exception {
		// The main container is created once, on first use, and kept for every later test class.
		if (conteneur == null) {
			Profile p = new ProfileImpl();
			p.setParameter(Profile.MAIN_HOST, "127.0.0.1");
			p.setParameter(Profile.LOCAL_HOST, "127.0.0.1");
			p.setParameter(Profile.LOCAL_PORT, "1399");
			p.setParameter(Profile.NO_MTP, "true");
			// This keeps the container's shutdown from exiting the JVM that runs JUnit.
			Runtime.instance().setCloseVM(false);
			conteneur = Runtime.instance().createMainContainer(p);
		}
		conteneur.acceptNewAgent(nom + (++n), agent).start();
		demarres.add(agent);
		return agent;
	}

	// Le Controleur, inscrit au DF (son setup est fini) avant que les livreurs le cherchent
	static Controleur controleur() throws Exception {
		Controleur ctl = demarrer("ctl", new Controleur());
		// The empty behaviour runs only after setup returns, so the DF registration is done when
		// this returns.
		dans(ctl, () -> null);
		return ctl;
	}

	// Execute le code dans le fil de l'agent, entre ses comportements
	static <T> T dans(Agent a, Callable<T> code) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		a.addBehaviour(new OneShotBehaviour() {
			public void action() {
				try { f.complete(code.call()); }
				catch (Throwable t) { f.completeExceptionally(t); }
			}
		});
		// This waits up to 30 s. An exception thrown by code comes back wrapped in an
		// ExecutionException.
		return f.get(30, TimeUnit.SECONDS);
	}

	static void attendre(BooleanSupplier condition, long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The test fails instead of hanging. The deadline is checked only while the condition
			// is still false.
			assertTrue("delai depasse", System.currentTimeMillis() < fin);
			Thread.sleep(10);
		}
	}

	/**
	 * Depth-first search returning the first match, or null when there is none.
	 */
	static <T> T composant(Container c, Class<T> type, Predicate<T> quoi) {
		for (Component e : c.getComponents()) {
			if (type.isInstance(e) && quoi.test(type.cast(e)))
				return type.cast(e);
			if (e instanceof Container) {
				T t = composant((Container)e, type, quoi);
				if (t != null) return t;
			}
		}
		return null;
	}

	// Fini: son takeDown est passe et le conteneur ne le connait plus
	static boolean termine(Agent a) {
		// getAgent throws once the container no longer holds the agent.
		try { conteneur.getAgent(a.getLocalName()); return false; }
		catch (ControllerException e) { return true; }
	}

	// Arrete les agents demarres (ils quittent le DF) et ferme leurs fenetres
	static synchronized void arreter() throws Exception {
		for (Agent a : demarres)
			if (a.getState() != Agent.AP_DELETED) a.doDelete();
		for (Agent a : demarres)
			attendre(() -> termine(a), 10000);
		demarres.clear();
		// All frames are disposed, agents' windows included, so the next class starts without
		// them.
		for (Frame f : Frame.getFrames()) f.dispose();
	}
}

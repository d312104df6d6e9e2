/*
 * Registers this agent in the directory under the AFFICHEUR service type and opens a LivraisonGui
 * bound to it. A cyclic behaviour then waits for INFORM messages, and each "STATE=..." content
 * replaces positions and repaints the window. GUI events arrive in onGuiEvent, where the quit code
 * deletes the agent and exits the JVM.
 */
import jade.core.behaviours.CyclicBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.gui.GuiAgent;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

public class Afficheur extends GuiAgent implements Constants6802 {
	LivraisonGui myGui;
	int command = 0;
	/**
	 * This field hides the interface's QUIT (11), so onGuiEvent compares the event type against
	 * 10.
	 */
	static final int QUIT = 10;
	/**
	 * Starts empty and holds only the latest STATE payload; each new message overwrites it.
	 */
	String positions = "";
	
	protected void setup() {
		ServiceDescription ds = new ServiceDescription();
		ds.setType(AFFICHEUR);
		ds.setName(getLocalName());
		register(ds);
		
		myGui = new LivraisonGui(this);
		myGui.repaint();

		addBehaviour(new CyclicBehaviour(this) { // Pour gérer les messages d'état (STATE=...) reçus
			MessageTemplate mt = MessageTemplate.MatchPerformative(ACLMessage.INFORM);

			public void action() {
				ACLMessage msg = receive(mt);
				if (msg != null) {
					// For "STATE=3,4" the parts are "STATE" and "3,4", so positions becomes "3,4".
					// A content with no "=" gives one part that never equals "STATE".
					String[] parm = msg.getContent().split("=");
					if (parm[0].equals("STATE")) {
						positions = parm[1];
						myGui.repaint();
					}
				}
				else block();
			}
		});
	}

	protected void onGuiEvent(GuiEvent ev) {
		command = ev.getType();
		if (command==QUIT) {
	        this.doDelete();
			System.exit(0);
		}
	}
	
	/**
	 * An existing entry for this AID is removed first, so re-registering leaves a single
	 * description holding only dsd.
	 */
	void register(ServiceDescription dsd){
		DFAgentDescription dfd = new DFAgentDescription();
		dfd.setName(getAID());
		try {
			// remove existing registration
			if (DFService.search(this,dfd).length>0)
				DFService.deregister(this);
			// add new registration
			dfd.addServices(dsd);
			DFService.register(this,dfd);
		}
		catch (FIPAException fe) { fe.printStackTrace(); }
	}

    protected void takeDown() {
		try { DFService.deregister(this); }
		catch (Exception e) { }
	}
}

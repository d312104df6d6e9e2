/*
 * Runs a multi-day parcel delivery game as a JADE agent. It learns of delivery agents and display
 * agents through directory subscriptions, and keeps a Robot record and grid cell for each delivery
 * agent. Start opens each day with three behaviours: SellingBehaviour creates parcels and auctions
 * them by contract net, DisplayBehaviour advances one hour per tick by moving robots and sending
 * state to agents and displays, and HandleRequests applies MOVE and LIVRER requests.
 * TransactionChecker settles signed resales between agents. endDay runs when the hour limit is
 * reached: it charges undelivered parcels, awards points and either schedules the next day or ends
 * the competition.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.Behaviour;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.TickerBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.SearchConstraints;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetInitiator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class Controleur extends JVGuiAgent implements Constants6802
{
   /**
    * Days per competition and hours per day. Start lowers them to 3 and 200 when the GUI test box
    * is ticked on day 1, and both are sent to each agent in its ID message.
    */
   private int NJOURS = 7;
   int NHEURES = 600;

   final String VERSION = "Controleur v1.1";
   protected transient TableauControle myGui;

   private int command = START; // Last command from Gui

   /**
    * Robot records of registered delivery agents, in registration order, and also handed to the
    * GUI table. Entries are never removed here; an agent that stops answering is only marked down.
    */
   private ArrayList livreurs = new ArrayList();
	/**
	 * Linear lookup by agent identifier; returns null for an unknown sender, so callers must
	 * check.
	 */
	Robot findRobot(AID who) {
		for (Robot r: (ArrayList<Robot>) livreurs)
			if (r.aid.equals(who))
				return r;
		return null;
	}
	/**
	 * Lookup by local name, used where names come from message text such as AMS failures and
	 * resale contracts.
	 */
	Robot findRobot(String name) {
		for (Robot r: (ArrayList<Robot>) livreurs)
			if (r.nom.equals(name))
				return r;
		return null;
	}
	/**
	 * Display agents that get the whole-board STATE message each tick; filled by the search in
	 * setup and then by DF notifications.
	 */
	private Set afficheurs; // AID's displays
	List cn1 = new ArrayList(), cn2 = new ArrayList();
	/**
	 * Robots enter it through placer and parcels through Colis.place. A parcel leaves it when
	 * picked up, and Start clears it each day.
	 */
	Set props = new HashSet();               // objects in game
	/**
	 * nColis counts parcels created today and not yet delivered; SellingBehaviour stops creating
	 * parcels once it exceeds maxColis, which Start sets per day.
	 */
	int nColis = 0, maxColis = 20;
	int TA = 10;              // Coef for spacing out new objects

	int[] MaxN = {2, 3, 4, 5, 6, 7, 8};    // mean number of objects/turn

	/**
	 * Milliseconds per game hour for DisplayBehaviour, set from the GUI speed by getVitesse.
	 */
	int tick = 500;
	int jour = 0, heure = 0;

	/**
	 * Handles to the current day's behaviours, so endDay and speed changes can reach them.
	 */
	TickerBehaviour tickB;
	Behaviour sellB, reqB;

	/**
	 * Registers the agent, subscribes to DF notifications and adds the behaviours that run for the
	 * whole session; the day cycle only starts when the GUI sends START to onGuiEvent.
	 */
	protected void setup()
	{
		initialisation();
		myGui = new TableauControle(this, livreurs);                      // Pops up GUI
		myGui.setVisible(true);        // Display the window

		// Register in the yellow pages
		ServiceDescription sd = new ServiceDescription();
		sd.setType(CONTROLEUR);
		sd.setName(VERSION);
		sd.setOwnership("Prof6802");
		register(sd);

		// Subscribe to DF notifications for delivery agents & displays
		{
			// One template is reused: its service type is switched from LIVREUR to AFFICHEUR
			// between the two subscription messages, giving one subscription per type, and
			// RegistrationNotification handles the replies.
			DFAgentDescription template = new DFAgentDescription();
			ServiceDescription service = new ServiceDescription();
			service.setType(LIVREUR);
			template.addServices(service);
			SearchConstraints all = new SearchConstraints();
			all.setMaxResults(new Long(1));
			sendMessage(DFService.createSubscriptionMessage(this,
					getDefaultDF(), template, all));
			service.setType(AFFICHEUR);
			sendMessage(DFService.createSubscriptionMessage(this,
					getDefaultDF(), template, all));
		}

		// Counts CFP messages received from known delivery agents in Robot.cfps; Robot.endDay
		// subtracts half this count from the robot's cumulative money.
		addBehaviour(new CyclicBehaviour(this) {
			int n = 0;

			public void action() {
				ACLMessage msg;
				if ((msg = receive(MessageTemplate.MatchPerformative(ACLMessage.CFP))) != null) {
					Robot r = findRobot(msg.getSender());
					if (r != null) {
						r.cfps++;
					}
				}
				else block();
			}
		});
		// Every 5 seconds, discards messages left unread for a full period; see GCAgent.
		addBehaviour(new GCAgent(this, 5000));
		// Handles delivery failures reported by the AMS. After "MTS-error", the name runs from six
		// characters past ":name" (the tag and one more character) up to "@". The matching robot
		// is marked down, which drops it from CFPs, moves and broadcasts.
		addBehaviour(new CyclicBehaviour(this) {
			public void action()
			{
				ACLMessage msg = receive(MessageTemplate.and(MessageTemplate.
						MatchSender(getAMS()),
						MessageTemplate.MatchPerformative(ACLMessage.
								FAILURE)));
				if (msg != null)
				{
					String s = msg.getContent();
					String tail = s.substring(s.indexOf("MTS-error"));
					String name = tail.substring(tail.indexOf
							(":name") + 6, tail.indexOf("@"));
					System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ERREUR: /"+name+"/ inconnu de AMS");
					Robot r = findRobot(name);
					if (r != null)
					{
						r.up = false;
					}
					else
						System.out.println("  Unknown Agent");
				}
				else block();
			}
		});
		// RegistrationNotification adds delivery agents and displays as the DF reports them;
		// TransactionChecker settles resales between agents.
		addBehaviour(new RegistrationNotification(this,this));
		addBehaviour(new TransactionChecker(this,this));
		// Displays already registered are picked up here; later ones arrive through the
		// subscription.
		afficheurs = searchDF(AFFICHEUR);

	}

	// ------------------------------------------------------------

	// Initialisation du monde
	void initialisation()
	{
		// Forbids 2x2 blocks at these cells for placing robots and parcels, see placer and
		// Colis.place. The four corner cells become penalty cells where standing too long is fined
		// in Robot.doMove.
		makeXZ(1, 1);
		makeXZ(1, 19);
		makeXZ(19, 1);
		makeXZ(19, 19);
		penaltyZone.add(new Point(1, 1));
		penaltyZone.add(new Point(1, N));
		penaltyZone.add(new Point(N, 1));
		penaltyZone.add(new Point(N, N));
		// Swaps each entry with a randomly chosen one, so the daily parcel volumes come in a
		// random order for the whole run; all seven values are kept.
		for (int i = 0; i < MaxN.length; i++)
		{
			int index = rnd.nextInt(MaxN.length);
			int temp = MaxN[index];
			MaxN[index] = MaxN[i];
			MaxN[i] = temp;
		}
	}

	// ------------------------------------------------------------

	void Start()
	{
		println("----------------------- Debut de journee --------------------");
		// Days count from 1, since onGuiEvent resets jour to 0 before the first call.
		jour++;
		heure = 0;
		tick = getVitesse(myGui.getVitesse());

		if (jour == 1 && myGui.test.isSelected())
		{
			NJOURS = 3;
			NHEURES = 200;
		}
		// Drops messages left over from the previous day before the new day's behaviours start.
		flushMessages();

		// Fresh grid with walls on rows and columns 0 and N+1, so playable cells are 1..N and
		// neighbour lookups from them stay inside the array. It must exist before the robots are
		// reset below, because reset places each robot on this grid.
		grille = new Piece[1+N+1][1+N+1];
		Mur mur = new Mur();
		for (int i = 0; i < N+2; i++)
			grille[0][i] = grille[N+1][i] = grille[i][N+1] = grille[i][0] = mur;
		// Cleared before the reset loop, because placer adds each robot back.
		props.clear();
		nColis = 0;
		int mcol = MaxN[jour % MaxN.length];
		// Example: mcol 4 with 5 robots gives maxColis 20 and TA = 1 + min(20, 50 / 20) = 3, so
		// each next sale comes within 10 + rnd(3 * tick) ms. With no robots the count is taken as
		// 1.
		maxColis = mcol * (livreurs.isEmpty() ? 1 : livreurs.size());
		TA = 1 + Math.min(20, 50 / maxColis);

		alertGui("Volume de colis: "+mcol);
		trace(3, "oo MaxColis/Agent: "+mcol+"\n");
		// Each robot gets a new cell and its day's money, then an ID message with its id,
		// position, NJOURS and NHEURES.
		for (Iterator i = livreurs.iterator(); i.hasNext();)
		{
			Robot r = (Robot)i.next();
			r.reset();
					send(newMsg(ACLMessage.INFORM, "ID="+r.id+
							","+r.position.x+","+r.position.y+","+NJOURS+","+NHEURES, r.aid));

		}

		// The first sale fires after 1 second and reschedules itself; DisplayBehaviour drives the
		// hours and calls endDay.
		addBehaviour(sellB = new SellingBehaviour(this, this, 1000));
		addBehaviour(tickB = new DisplayBehaviour(this, this, tick));
		addBehaviour(reqB = new HandleRequests(this, this));
	}

	// ------------------------------------------------------------
	void endDay()
	{
		String infos = "";
		int mean = 0, cash = 0;

		// Only sales and requests are removed here; DisplayBehaviour removes itself after calling
		// endDay.
		removeBehaviour(sellB);
		removeBehaviour(reqB);

		// Robot.endDay charges undelivered parcels first, so the cash total and the bonus below
		// use money after those charges.
		for (Iterator i = livreurs.iterator(); i.hasNext();)
		{
			Robot r = (Robot)i.next();
			r.endDay();
			cash += r.argent;
		}

		alertGui("Fin de Journee");
		println("----------------------- Fin de journee --------------------");

		// Assignation des bonus de 1 point

		if (!livreurs.isEmpty())
			mean = cash / livreurs.size() - 1;
		// One bonus point for each robot at or above the mean minus one. Example: money 100, 150
		// and 200 gives cash 450 and mean 150 - 1 = 149, so the last two score.
		for (Iterator i = livreurs.iterator(); i.hasNext();)
		{
			Robot r = (Robot)i.next();
			if (r.argent >= mean)
				r.points++;
		}

		// Ranked copy by today's money, highest first; STOP lists name/money pairs in this order,
		// comma separated.
		ArrayList victory = sort(livreurs);

		trace(3, "");
		trace(3,"----------- Resultats - Jour "+jour+" ------");
		for (Iterator i = victory.iterator(); i.hasNext();)
		{
			Robot r = (Robot)i.next();
			trace(3, r.nom+" : $"+r.argent);
			if (infos.length() > 0)
				infos += ",";
			infos += r.nom+"/"+r.argent;
		}
		sendToLivreurs(newMsg(ACLMessage.INFORM, "STOP="+infos));

		// After the last day jour moves past NJOURS, so any SellingBehaviour or contract net
		// started that day fails its j == jour check.
		if (jour == NJOURS)  // Fin de competition
		{
			jour++;

			String infos2 = "";
			trace(3,"");
			trace(3,"----------- Fin de competition ------------ ");

			// Each robot in cumulative order gets the larger of a rank bonus x (10 first, 9
			// second, and so on) and its money in tenths of the leader's, or 0 if the leader has
			// 0. Example: totals 1000, 800 and 300 give max(10,10) = 10, max(9,8) = 9 and max(8,3)
			// = 8 points.
			ArrayList battle = sort2(livreurs);
			int rich = battle.isEmpty() ? 0 : ((Robot)battle.get(0)).cumul_argent;
			int x = 10;  // extra points
			for (Iterator i = battle.iterator(); i.hasNext();)
			{
				Robot r = (Robot)i.next();
				int y = rich == 0 ? 0 : (10 * r.cumul_argent) / rich;

				r.points += Math.max(x, y);
				if (infos2.length() > 0) infos2 += ",";
				infos2 += r.nom+"/"+r.cumul_argent+"/"+r.points;
				trace(3, r.nom+" : $"+r.cumul_argent+", "+r.points+" points.");
				x--;
			}
			sendToLivreurs(newMsg(ACLMessage.INFORM,"FIN="+infos2)); //Points
			alertGui("Fin de Competition");
		}

		else   // new round
		{
			// The next day starts 10 seconds later.
			addBehaviour(new WakerBehaviour(this, 10000) {
				protected void handleElapsedTimeout()
				{
					alertGui("Depart");
					Start();
				}
			});
		}

		updateGui();
	}

	// ------------------------------------------------------------
	static class RegistrationNotification extends CyclicBehaviour
	{
		/**
		 * Reacts to DF subscription notifications; the services listed for each reported agent
		 * decide whether it is a delivery agent, a display or neither.
		 */
		private final Controleur controleur;
		RegistrationNotification(Controleur controleur, Agent ag) {
			super(ag);
			this.controleur = controleur;
		}
		public void action()
		{
			// Matches only messages from the default DF, which here are the subscription
			// notifications.
			ACLMessage msg = controleur.receive(MessageTemplate.MatchSender(controleur.getDefaultDF()));
			if (msg != null)
			{
				try
				{
					DFAgentDescription[] list = DFService.
							decodeNotification(msg.getContent());
					for (int i = 0; i < list.length; ++i)
					{
						DFAgentDescription dfd = list[i];
						AID thisAgent = dfd.getName();
						controleur.trace(thisAgent.getLocalName()+" registered in DF");
						String type="", ownership="";
						String public_key = "";
						String px = "";
						// With several services, the last recognised type sets px, while a
						// publicKey service sets the key in any order.
						for (Iterator j = dfd.getAllServices(); j.hasNext();)
						{
							ServiceDescription sd = (ServiceDescription)j.
									next();
							type = sd.getType();
							controleur.trace("   Type: " + type);
							if (type.equals(AFFICHEUR))
								px = AFFICHEUR;
							else if (type.equals(LIVREUR))
							{
								px = LIVREUR;
								ownership = sd.getOwnership();
							}
							else if (type.equals("publicKey"))
							{
								public_key = sd.getName();
							}
						}
						if (px.equals(LIVREUR))
						{
							// An entry without ownership is ignored; the controller's own LIVREUR
							// service from register has none.
							if (ownership != null)
							{
								controleur.alertGui("Enregistrement: "+thisAgent.getLocalName());
								// A re-registering agent keeps its Robot record; either way it
								// gets a fresh ID message with its id, position and the day and
								// hour limits.
								Robot r = controleur.addLivreur(thisAgent, ownership, public_key);
								String infos = "ID="+r.id+","+r.position.x+","+r.position.y+","+controleur.NJOURS+","+controleur.NHEURES;
								ACLMessage msg2 = controleur.newMsg(ACLMessage.INFORM, infos, thisAgent);
								controleur.send(msg2);
								controleur.updateGui();
							}
						}
						else if (px.equals(AFFICHEUR))
							controleur.afficheurs.add(thisAgent);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
				block();
		}
	} // end of inner class RegistrationNotification
	// ------------------------------------------------------------

	Robot addLivreur(AID who, String owner, String publicKey)
	{
		// Strips surrounding double quotes from the ownership, so a quoted TeamA becomes TeamA;
		// the last character is dropped without being checked.
		if (owner.charAt(0) == '"')
			owner = owner.substring(1, owner.length() - 1);
		// A known AID is restarted with the new key rather than added twice, so it keeps its id,
		// money and points.
		Robot r = findRobot(who);
		if (r == null) {
			r = new Robot(who, who.getLocalName(), owner, publicKey);
			livreurs.add(r);
		}
		else
			r.restart(publicKey);

		if (!props.contains(r))
		{
			props.add(who);
		}
		return r;
	}

	// ------------------------------------------------------------

	class Colis extends Piece
	{
		/**
		 * Start value only; place recomputes it from the distance to the destination.
		 */
		int value = 10 + rnd.nextInt(20);
		/**
		 * Id of the owning robot, 0 while unowned; an unowned parcel is claimed by the first robot
		 * that steps onto it.
		 */
		int owner = 0;
		Point dest;
		Rectangle zone;

		/**
		 * Takes its id from the shared contractNum counter and a random corner as destination;
		 * position stays unset until place runs.
		 */
		public Colis()
		{
			super();
			c = 'C';
			id = (++contractNum);
			// destination: one of the four corners
			switch (rnd.nextInt(4))
			{
				case 0:
					dest = new Point(1, 1);
					break;
				case 1:
					dest = new Point(1, N);
					break;
				case 2:
					dest = new Point(N, 1);
					break;
				case 3:
					dest = new Point(N, N);
					break;
			}
		}

		public Colis(Contrat c)
		{
			super();
			id = c.id;
			owner = c.owner;
			value = c.value;
			position = c.pos;
			dest = c.dest;
		}

		/**
		 * Retries random cells until it finds one that is free and not forbidden, inside the w by
		 * w block on the destination's side of the grid, then adds the parcel to props. Value is
		 * 10 plus the king-move distance plus a random amount below it. Example: cell (6,4) to
		 * (1,1) gives distance max(5,3) = 5 and a value from 15 to 19.
		 */
		void place()
		{
			int w = 10;
			// x runs 1..w on the low side or N-w..N-1 on the high side; y likewise.
			int x = (dest.x == 1) ? 1 : N - w;  //10
			int y = (dest.y == 1) ? 1 : N - w;  //10
			Point pos = null;
			do
			{
				int px = x + rnd.nextInt(w);
				int py = y + rnd.nextInt(w);
				pos = new Point(px, py);
				if (grille[px][py] == null && !forbiddenZone.contains(pos))
				{
					grille[px][py] = this;
					props.add(this);
					position = pos;
					break;
				}
			}
			while (true);
			int dist = distance(position, dest);
			value = 10 + dist + rnd.nextInt(dist);
		}

		String dispString()
		{
			return c+"-"+owner+"-"+position.x+"-"+position.y;
		}

		String shortString()
		{
			return c+"-"+owner;
		}

		/**
		 * Contract text: id,x,y,destX,destY,value.
		 */
		String msg()
		{
			String s = id+","+position.x+","+position.y+","+dest.x+","+dest.y
					+","+value;
			return s;
		}

		public String toString()
		{
			return "Colis: "+id+"/"+owner+",["+dest.x+"-"+dest.y+"] $"+value;
		}

		/**
		 * Snapshot sent with an accepted bid and with pickup notices.
		 */
		Contrat getContrat()
		{
			return new Contrat(id, owner, value, position, dest);
		}
	}

	// ------------------------------------------------------------
	class Mur extends Piece
	{

		public Mur()
		{
			super();
			c = 'X';
		}

		/**
		 * Walls show as a bare X in neighbour lists.
		 */
		String shortString()
		{
			return ""+c;
		}
	}

	/**
	 * Base for everything on the grid; c is the letter that starts its display strings.
	 */
	class Piece
	{
		int id;
		Point position;       // to keep in agent and update in GUI
		char c = 'X';

		/**
		 * Mutates the existing Point in place, so any other holder of that Point object sees the
		 * new coordinates.
		 */
		public void setPosition(Point pos)
		{
			position.setLocation(pos);
		}

		public void setPosition(int x, int y)
		{
			position.setLocation(x, y);
		}

		/**
		 * Board entry for displays: letter-id-x-y; parcels put the owner in place of the id.
		 */
		String dispString()
		{
			return c+"-"+id+"-"+position.x+"-"+position.y;
		}

		String shortString()
		{
			return c+"-"+id;
		}

		String posString()
		{
			return ""+position.x+"-"+position.y;
		}
	}

	// ------------------------------------------------------------

	// Offers a new parcel to the delivery agents through a contract net
	static class SellingBehaviour extends WakerBehaviour
	{
		Colis colis;
		/**
		 * j is the day this sale belongs to; n counts the CFP receivers so the reply count can be
		 * compared with it.
		 */
		int j, n;
		final Controleur controleur;

		public SellingBehaviour(Controleur controleur, Agent ag, long W)
		{
			super(ag, W);
			this.controleur = controleur;
			j = controleur.jour;
		}

		/**
		 * Each instance sells one parcel: it schedules the next sale, then creates the parcel and
		 * runs a contract net among the robots that are up.
		 */
		protected void handleElapsedTimeout()
		{
			// Keeps the chain going until 4000 / tick hours before the day ends, which is 4000 ms
			// at the current tick, the same as the CFP reply deadline. Example: tick 500 and 600
			// hours stop rescheduling from hour 592. A sale left from an earlier day does not
			// reschedule.
			if (controleur.heure < controleur.NHEURES - 4000 / controleur.tick && j == controleur.jour)
				controleur.addBehaviour(new SellingBehaviour(controleur, myAgent,
						10 + controleur.rnd.nextInt(controleur.tick * controleur.TA)));

			// Checked before the increment, so up to maxColis + 1 undelivered parcels can exist;
			// the chain continues either way.
			if (controleur.nColis > controleur.maxColis)
			{
				return;
			}

			// Inner-class instance bound to the controller, which supplies the shared grid, props
			// and random source.
			colis = controleur.new Colis();
			controleur.nColis++;

			// prepare the CFP message
			ACLMessage cfp = new ACLMessage(ACLMessage.CFP);
			cfp.setProtocol("fipa-contract-net");
			for (Iterator j = controleur.livreurs.iterator(); j.hasNext();)
			{
				Robot r = (Robot)j.next();
				if (r.up)
				{
					cfp.addReceiver(r.aid);
					n++;
				}
			}
			// Proposals are collected for 4 seconds.
			cfp.setReplyByDate(new Date(System.currentTimeMillis() + 4000));
			cfp.setContent("CONTRACT="+colis.id);
			ContractNetInitiator cn;
			controleur.addBehaviour(cn = new ContractNetInitiator(myAgent, cfp) {
				// Every PROPOSE first gets a REJECT reply. The reply to the highest numeric bid
				// that the bidder's money covers is then switched to ACCEPT in place, since
				// acceptances holds that same object. Ties keep the earlier reply, and non-numeric
				// or zero bids never win.
				protected void handleAllResponses(Vector responses, Vector acceptances) {
					int maxBid = 0;
					AID bidder = null;
					ACLMessage accept = null;

					if (responses.size() != n)
						controleur.alertGui(responses.size()+"/"+n+" agents ne repondent PLUS");
					for (Enumeration e = responses.elements(); e.hasMoreElements();) {
						ACLMessage msg = (ACLMessage)e.nextElement();
						if (msg.getPerformative() == ACLMessage.PROPOSE) {
							ACLMessage reply = msg.createReply();
							reply.setPerformative(ACLMessage.REJECT_PROPOSAL);
							acceptances.addElement(reply);
							int price = 0;      // offre non numerique: ecartee
							try { price = Integer.parseInt(msg.getContent()); } catch (NumberFormatException ex) { }
							Robot r = controleur.findRobot(msg.getSender());
							if (price > maxBid && r.argent >= price) // this limits ongoing contracts
							{
								maxBid = price;
								bidder = msg.getSender();
								accept = reply;
							}
						}
					}

					// The parcel goes on the board whether or not anyone won; if nobody did, it
					// stays unowned until a robot steps on it.
					colis.place();
					// A win counts only if the day is still the one the sale began in and hours
					// remain; otherwise every bid stays rejected.
					if (accept != null && controleur.heure < controleur.NHEURES && controleur.jour == j)
					{
						controleur.trace(2, " -  Contrats: "+responses.size()+"/"+n+",  choix: "+maxBid+" from "+bidder.getLocalName());
						accept.setPerformative(ACLMessage.ACCEPT_PROPOSAL);
						Robot r = controleur.findRobot(bidder);
						colis.owner = r.id;
						r.contrats.add(colis);
						// The bid is paid up front; delivery later pays the parcel's value.
						r.argent -= maxBid;

						try {
							accept.setContentObject(colis.getContrat());
						} catch (Exception e) {
							System.out.println("=== Problem sending Contract");
							e.printStackTrace();
						}
						controleur.updateGui();
					}
				}
			});
		}
	}  // end SellingBehaviour
	// ---------------------- Behaviour appel de requetes ----------------------------
	static class HandleRequests extends CyclicBehaviour
	{
		private final Controleur controleur;

		HandleRequests(Controleur controleur, Agent ag) {
			super(ag);
			this.controleur = controleur;
		}
		/**
		 * Serves REQUEST content of the form KEY=value. MOVE=d stores a direction 0..8 for the
		 * next tick, and LIVRER delivers every carried parcel whose destination is the robot's
		 * cell. Anything else is printed.
		 */
		public void action()
		{
			ACLMessage msg = controleur.receive(MessageTemplate.MatchPerformative(ACLMessage.REQUEST));
			if (msg != null)
			{
				String s = msg.getContent();
				// Null content is treated as empty and ends in the printed case.
				String parts[] = (s == null ? "" : s).split("=");

				Robot robot = controleur.findRobot(msg.getSender());
				if (parts[0].equals("MOVE"))
				{
					if (robot != null && parts.length > 1)
					{
						try {
							int dir = Integer.parseInt(parts[1]);
							if (dir >= 0 && dir <= 8)
								robot.dir = dir;
						} catch (NumberFormatException ex) {
							System.out.println("PutBack: "+msg);
						}
					}
				}
				else if (parts[0].equals("LIVRER"))
				{
					controleur.trace("REQUEST: "+s);
					int nc = 0, col = 0;
					// i steps back after each removal because load shifts left, so the next parcel
					// is not skipped. Each delivery pays the parcel's value and frees one slot
					// under maxColis.
					for (int i = 0; robot != null && i < robot.load.size(); i++)
					{
						Colis co = (Colis)robot.load.get(i);
						if (co.dest.equals(robot.position))
						{
							robot.active = true;
							robot.contrats.remove(co);
							robot.load.remove(i);
							robot.argent += co.value;
							nc++;
							col += co.value;
							controleur.trace("   ======== $"+robot.argent);
							controleur.nColis--;
							controleur.updateGui();
							i--;
						}
					}
				}
				else
					System.out.println("PutBack: "+msg);
			} //end if (msg != null)
			else
				block();
		}
	}
	/**
	 * Same effect as the MOVE request, without the 0..8 range check.
	 */
	void enterMove(AID who, int dir)
	{
		Robot r = findRobot(who);
		if (r != null)
		    r.dir = dir;
	}

	static class DisplayBehaviour extends TickerBehaviour
	{
		ACLMessage msg;
		private final Controleur controleur;

		public DisplayBehaviour(Controleur controleur, Agent ag, long W)
		{
			super(ag, W);
			this.controleur = controleur;
		}

		/**
		 * One game hour: advance the clock and move each up robot, sending it STATE=day,hour,x,y
		 * followed by its eight neighbours. Then send the displays one STATE with all props and a
		 * B entry per carried parcel.
		 */
		protected void onTick()
		{
			String s = "";

			controleur.heure++;
			controleur.myGui.upDate(controleur.jour, controleur.heure);

			// With nothing on the board no robot moves and nothing is sent, but the hour still
			// counts.
			if (controleur.props.isEmpty())
				return;
			for (Iterator i = controleur.livreurs.iterator(); i.hasNext();)    // robots
			{
				Robot r = (Robot)i.next();
				if (r.up)
				{
					r.doMove();
					String state = "STATE="+controleur.jour+","+controleur.heure+","+r.position.x+","+r.position.y+","+r.environs();
					msg = controleur.newMsg(ACLMessage.INFORM, state, r.aid);
					controleur.send(msg);
				}
			}

			for (Iterator i = controleur.props.iterator(); i.hasNext();)    // orthogonal info
			{
				Piece p = (Piece)i.next();
				if (s.length() > 0)
					s += ",";
				s += p.dispString();
			}
			for (Iterator i = controleur.livreurs.iterator(); i.hasNext();)    // bandoulieres
			{
				Robot r = (Robot)i.next();
				// B-robotId-x-y-slot for each carried parcel, at the robot's cell.
				for (int j = 0; j < r.load.size(); j++)
					s += ",B-"+r.id+"-"+r.posString()+"-"+j;
			}
			msg = controleur.newMsg(ACLMessage.INFORM, "STATE="+s);
			for (Iterator i = controleur.afficheurs.iterator(); i.hasNext();)
				msg.addReceiver((AID)i.next());
			controleur.send(msg);

			// The day ends on the tick that reaches NHEURES; endDay runs before this ticker
			// removes itself.
			if (controleur.heure >= controleur.NHEURES)
			{
				controleur.alertGui("Fin de la journee");
				controleur.endDay();
				myAgent.removeBehaviour(this);
			}
		}
	}

	// ------------------------------------------------------------
	// Behaviour to check contracts
	static class TransactionChecker extends CyclicBehaviour
	{
		/**
		 * Matches resale acceptances sent under PROTOCOLE.
		 */
		MessageTemplate mt;
		private final Controleur controleur;
		TransactionChecker(Controleur controleur, Agent ag)
		{
			super(ag);
			this.controleur = controleur;
			mt = MessageTemplate.and(MessageTemplate.MatchProtocol(PROTOCOLE), MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL));
		}

		/**
		 * Content is buyer,seller,num,fromX,fromY,toX,toY,price,deadline/buyerSig,sellerSig. Each
		 * failed check appends a code: 7/8 unknown seller/buyer, 0 parse or signature-check
		 * exception, 5/6 bad buyer/seller signature, 9 parcel number 0 or unread, 2 not the
		 * seller's or carried, 4 cells differ, 3 deadline passed, 1 buyer short.
		 */
		public void action()
		{
			ACLMessage msg = controleur.receive(mt);
			if (msg != null)
			{
				int num = 0, depX, depY, arriveeX, arriveeY, prix, echeance;
				String e = "";
				String contenu = msg.getContent();
				String split[] = contenu.split("/");
				String s = split[0];
				String sig[] = (split.length > 1 ? split[1] : "").split(",");
				split = s.split(",");
				Robot buyer = controleur.findRobot(split[0]);
				Robot seller = split.length > 1 ? controleur.findRobot(split[1]) : null;
				if (seller == null)
					e = e+",7";
				if (buyer == null)
					e = e+",8";

				num = depX = depY = arriveeX = arriveeY = prix = echeance = 0;
				Colis colis = null;

				try {
					num = Integer.parseInt(split[2]);
					depX = Integer.parseInt(split[3]);
					depY = Integer.parseInt(split[4]);
					arriveeX = Integer.parseInt(split[5]);
					arriveeY = Integer.parseInt(split[6]);
					prix = Integer.parseInt(split[7]);
					echeance = Integer.parseInt(split[8]);
					// on pourrait verifier que le vendeur est present dans les buts !?!?

					if (!Crypto.checkSignature(sig[0], s, buyer.key))
						e = e+",5";
					if (!Crypto.checkSignature(sig[1], s, seller.key))
						e = e+",6";
				} catch (Exception ex) {
					e = e+",0";
				}

				if (num == 0)
					e = e+",9";
				else
				{
					if (seller != null) {
						colis = controleur.findColis(seller.contrats.iterator(), num);
						// The parcel must still be among the seller's contracts and not yet
						// carried, and its recorded cell and destination must match the offer.
						if (colis == null || seller.load.contains(colis))
							e = e+",2";
						else if  (!(depX == colis.position.x && depY == colis.position.y && arriveeX == colis.dest.x && arriveeY == colis.dest.y))
							e = e+",4";
					}
				}
				// echeance is a game hour; a deadline equal to the current hour still passes.
				if (controleur.heure > echeance)
					e = e+",3";
				if (buyer != null)
				{
					if (buyer.argent < prix)
						e = e+",1";
				}

				// e is reassigned only when a code is appended, so it is still the initial literal
				// exactly when every check passed.
				if (e == "")
				{
					// Ownership and price move between the two robots, then each gets a CONFIRM:
					// the buyer num,value,money and the seller num,money.
					colis.owner = buyer.id;
					seller.contrats.remove(colis);
					buyer.contrats.add(colis);
					seller.argent += prix;
					buyer.argent -= prix;
					controleur.alertGui("VENTE: "+split[1]+" -> "+split[0]+"   $"+prix);

					ACLMessage accept = msg.createReply();
					accept.setPerformative(ACLMessage.CONFIRM);
					accept.clearAllReceiver();
					accept.addReceiver(buyer.aid);
					accept.setContent(""+num+","+colis.value+","+buyer.argent);
					controleur.send(accept);

					//	confirm seller

					accept = msg.createReply();
					accept.setPerformative(ACLMessage.CONFIRM);
					accept.clearAllReceiver();
					accept.addReceiver(seller.aid);
					accept.setContent(""+num+","+seller.argent);
					controleur.send(accept);

				}
				else
				{
					controleur.trace(3, "Checking: "+contenu);
					// The leading comma is dropped for the trace only; the FAILURE sent to every
					// up delivery agent keeps it, giving A,B,3,1 for codes 3 and 1.
					controleur.trace(3, "     ERR: "+e.substring(1, e.length()));
					ACLMessage error = msg.createReply();
					error.setPerformative(ACLMessage.FAILURE);
					error.setContent(split[0]+","+(split.length > 1 ? split[1] : "")+e);
					error.clearAllReceiver();
					controleur.sendToLivreurs(error);
				}
			} //end if (msg != null)
			else block();
		}
	}


	// ------------------------------------------------------------


	void register(ServiceDescription sd)
	{
		// Any earlier registration of this agent is removed first. The new entry carries the given
		// service, a LIVREUR service with no ownership and a publicKey service named K plus the
		// key; a failure deletes the agent.
		DFAgentDescription dfd = new DFAgentDescription();
		dfd.setName(getAID());
		try
		{
			if (DFService.search(this, dfd).length > 0)
			{
				DFService.deregister(this);
			}
			dfd.addServices(sd);
			ServiceDescription sd2 = new ServiceDescription();
			sd2.setType(LIVREUR);
			sd2.setName("Orin");
			dfd.addServices(sd2);
			ServiceDescription sd3 = new ServiceDescription();
			sd3.setType("publicKey");
			sd3.setName("K"+keys.getPublicKey());
			dfd.addServices(sd3);
			DFService.register(this, dfd);
			trace("Registration: OK");
		}
		catch (FIPAException fe)
		{
			trace("DF registration failed: "+fe.getMessage());
			doDelete();
		}
	}

	// ------------------------------------------------------------

	void sendToLivreurs(ACLMessage msg)
	{
		// Adds every up robot to the message's existing receivers and sends it once.
		for (Iterator j = livreurs.iterator(); j.hasNext();)
		{
			Robot r = (Robot)j.next();
			if (r.up)
				msg.addReceiver(r.aid);
		}
		sendMessage(msg);
	}

	// ------------------------------------------------------------

	void flushMessages()
	{
		// Empties the queue, tracing each discarded message.
		ACLMessage m = receive();
		if (m == null)
			return;
		trace("Flushing messages");
		for (; m != null; m = receive())
			trace(3, "  "+Msg2String(m));
	}

	// ------------------------------------------------------------

	void outSet(Set aids)        // trace...
	{
		// Traces the local names as [a, b, c].
		int n = aids.size();
		Iterator it = aids.iterator();
		String s = "[";

		for (int i = 0; i < n; i++)
		{
			AID aid = (AID)it.next();
			s += aid.getLocalName()+((i < n-1) ? ", " : "");
		}
		s += "]";
		trace(s);
	}

	String getID()
	{
		return this.getLocalName();
	}

	// ------------------------------------------------------------

	void sendMessage(ACLMessage msg)
	{
		send(msg);
	}

	// ------------------------------------------------------------

	// inner class Robot
	class Robot extends Piece implements ModelData
	{
		AID aid;
		String nom;
		String owner;
		/**
		 * Public key number passed to Crypto.checkSignature for resales.
		 */
		int key;
		int dir;                 // direction requested by the agent, 8 = no move
		/**
		 * Consecutive ticks spent on a penalty cell.
		 */
		int blockN;
		int argent = SEED_MONEY; // argent en mains
		int cfps = 0;            // nombre de CFPs
		int points = 0;
		int cumul_argent = 0;
		boolean active = false;  // true once a parcel has been delivered today
		boolean up = true;
		Set contrats = new HashSet();     // owned
		Vector load = new Vector();         // carried

		/**
		 * The key must be K followed by an integer, so K4821 gives 4821; a malformed key is
		 * printed and key stays 0. The robot takes the next robotNum id and a random free cell.
		 */
		public Robot(AID aid, String nom, String own, String publicKey)
		{
			super();
			this.aid = aid;
			this.nom = nom;
			owner = own;
			try {
				if (publicKey.charAt(0) != 'K')
					throw new Exception("Key: should start with 'K'");
				publicKey = publicKey.substring(1, publicKey.length());
				key = Integer.parseInt(publicKey);
			} catch (Exception ex)
			{
				System.out.println("***** Agent "+nom+"- Cle mal formattee: "+publicKey);
			}
			c = 'A';
			id = (++robotNum);
			position = placer(this);
		}

		/**
		 * Row values for the GUI table: 0 id, 1 name, 2 owner, 3 money, 4 CFPs, 5 cumulative
		 * money, 6 points; other columns give null.
		 */
		public Object get(int col)
		{
			switch (col)
			{
				case 0:
					return new Integer(id);
				case 1:
					return nom;
				case 2:
					return owner;
				case 3:
					return new Integer(argent);
				case 4:
					return new Integer(cfps);
				case 5:
					return new Integer(cumul_argent);
				case 6:
					return new Integer(points);
			}
			return null;
		}

		public void put(int col, Object o)
		{
		}

		/**
		 * Start of day: money, CFP count and delivery flag reset and the robot gets a cell on the
		 * new grid; points and cumulative money carry over.
		 */
		void reset()
		{
			argent = SEED_MONEY;
			cfps = 0;
			active = false;
			position = placer(this);
			updateGui();
		}

		/**
		 * Used when an agent registers again: it is marked up and its key replaced, with the first
		 * character dropped unchecked. Every contracted parcel is set unowned before contracts and
		 * load are emptied.
		 */
		void restart(String publicKey)
		{
			up = true;
			try {
				publicKey = publicKey.substring(1, publicKey.length());
				key = Integer.parseInt(publicKey);
			} catch (Exception ex)
			{
				System.out.println("***** Agent "+nom+"- Cle mal formattee: "+publicKey);
			}
			for (Iterator i = contrats.iterator(); i.hasNext();)
				((Colis)i.next()).owner = 0;
			contrats.clear();
			load.clear();
			updateGui();
		}

		/**
		 * Charges each undelivered parcel's value once, whether carried, owned or both, then adds
		 * the day's money less half the CFP count to the total. Example: money 120 and 7 CFPs add
		 * 120 - 3 = 117.
		 */
		void endDay()
		{
			for (Iterator i = load.iterator(); i.hasNext();)
			{
				Colis co = (Colis)i.next();
				argent -= co.value;
			}
			for (Iterator i = contrats.iterator(); i.hasNext();)
			{
				Colis co = (Colis)i.next();
				if (!load.contains(co))     // deja compte dans la charge
					argent -= co.value;
			}
			contrats.clear();
			load.clear();
			cumul_argent += argent;
			cumul_argent -= cfps / 2;
			if (active) points++;
			updateGui();
		}

		/**
		 * Eight neighbour codes in direction order 0..7, a blank for a free cell; a robot beside
		 * the west wall has X in slots 0, 6 and 7.
		 */
		String environs()
		{
			StringBuffer sb = new StringBuffer();
			int cur_x = position.x;
			int cur_y = position.y;

			for (int i = 0; i < 8; i++)
			{
				int x = newX(cur_x, i);
				int y = newY(cur_y, i);

				Piece pc = grille[x][y];
				if (sb.length() > 0)
					sb.append(",");
				sb.append(pc == null ? " " : pc.shortString());
			}
			return sb.toString();
		}

		void doMove()
		{
			Piece pc2;

			// Staying on a corner penalty cell for five ticks in a row moves the robot to a random
			// cell and costs $10; leaving resets the count.
			if (penaltyZone.contains(position))
				blockN++;
			else
				blockN = 0;
			if (blockN > 4)
			{
				grille[position.x][position.y] = null;
				position = placer(this);
				alertGui("AMENDE pour blockage ($10): "+nom);
				argent -= 10;
				blockN = 0;
				return;
			}

			// The request is used up even when a wall or robot blocks the step, so the agent must
			// ask again.
			if (dir == 8) return; // no move
			int d = dir;
			dir = 8;

			Point pos2 = nextPoint(position, d);
			pc2 = grille[pos2.x][pos2.y];
			if (pc2 == null) {
				grille[position.x][position.y] = null;
				grille[pos2.x][pos2.y] = this;
				position = pos2;
			} else if (pc2 instanceof Mur) {
				// nada
			} else if (pc2 instanceof Robot) {
				// affrontement ?
			} else if (pc2 instanceof Colis) {
				// A parcel can be entered only with room under MAX_LOAD. An unowned one is claimed
				// and the robot gets an ACCEPT_PROPOSAL under PICKUP. A parcel this robot owns is
				// then loaded, leaves props, and the robot takes its cell; one owned by another
				// robot blocks the step.
				if (load.size() < MAX_LOAD) {
					Colis col = (Colis)pc2;
					if (col.owner == 0) {
						col.owner = id;
						ACLMessage msg = newMsg(ACLMessage.ACCEPT_PROPOSAL, col.getContrat(), aid);
						msg.setProtocol(PICKUP);
						send(msg);

					}
					if (col.owner == id) {
						load.add(col);
						props.remove(col);
						grille[position.x][position.y] = null;
						grille[pos2.x][pos2.y] = this;
						position = pos2;
					}
				}
			}
		}
	}

	// ------------------------------------------------------------

	ArrayList sort(ArrayList al)
	{
		// Sorts a copy, highest money first; sort2 does the same on cumulative money.
		ArrayList al2 = (ArrayList)al.clone();
		Collections.sort(al2, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r2.argent - r1.argent;
			}

			public boolean equals(Object o1, Object o2)
			{
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r1.argent == r2.argent;
			}
		});
		return al2;
	}

	// ------------------------------------------------------------

	ArrayList sort2(ArrayList al)
	{
		ArrayList al2 = (ArrayList)al.clone();
		Collections.sort(al2, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r2.cumul_argent - r1.cumul_argent;
			}

			public boolean equals(Object o1, Object o2)
			{
				Robot r1 = (Robot)o1;
				Robot r2 = (Robot)o2;
				return r1.cumul_argent == r2.cumul_argent;
			}
		});
		return al2;
	}

	// ------------------------------------------------------------


	Colis findColis(Iterator i, int cid)
	{
		// Returns the first parcel with this id from the iterator, or null.
		while (i.hasNext())
		{
			Colis c = (Colis)i.next();
			if (c.id == cid)
				return c;
		}
		return null;
	}

	// ------------------------------------------------------------


	// Communication with Gui

	void updateGui()
	{
		// Refreshes the whole GUI table from livreurs.
		myGui.dataModel.fireTableDataChanged();
	}

	void updateData(int col, int row)
	{
	}

	void alertGui(String s)
	{
		myGui.alertResponse(s);
	}

	void resetStatusGui()
	{
		myGui.resetStatus();
	}

	protected void onGuiEvent(GuiEvent e)
	{
		// START restarts from day 1, since Start increments jour. TRACE sets the trace level,
		// VITESSE changes the tick and the running ticker's period, and QUIT ends the agent and
		// the JVM.
		command = e.getType();
		if (command == START)
		{
			jour = 0;
			heure = 0;
			Start();
		}
		else if (command == TRACE)
		{
			niveau_trace = Integer.parseInt((String)e.getParameter(0));
		}
		else if (command == VITESSE)
		{
			tick = getVitesse((String)e.getParameter(0));
			if (tickB != null)
				tickB.reset(tick);
		}
		else if (command == QUIT)
		{
			myGui.alertResponse("Bye!");
			doDelete();
			System.exit(0);
		}
	}

	int getVitesse(String s)
	{
		// Maps GUI speed to milliseconds per hour: 0 gives 1000, 1 gives 500, 2 gives 350, 3 gives
		// 200, any other integer 100, and unreadable text 500.
		int n = 500;
		try
		{
			int m = Integer.parseInt(s);
			if (m == 0) n = 1000;
			else if (m == 1) n = 500;
			else if (m == 2) n = 350;
			else if (m == 3) n = 200;
			else n = 100;
		}
		catch (Exception ex) {}
		return n;
	}

	// -------------------------- Data --------------------------

	final static int N = XY_LIM;                        // side of the playing area

	/**
	 * Sized N+2 so border cells 0 and N+1 can hold walls.
	 */
	private Piece[][] grille = new Piece[N + 2][N + 2];   // null if free
	Set forbiddenZone = new HashSet(), penaltyZone = new HashSet();

	/**
	 * Adds cells x..x+1 by y..y+1 to the forbidden set.
	 */
	void makeXZ(int x, int y)
	{
		for (int u = 0; u < 2; u++)
			for (int v = 0; v < 2; v++)
				forbiddenZone.add(new Point(x+u, y+v));
	}

	/**
	 * Draws cells 1..N at random until one is free and not forbidden, claims it for the piece and
	 * adds the piece to props. The piece's previous cell is left as is, so doMove clears it before
	 * calling.
	 */
	Point placer(Piece rr)
	{
		int px, py;
		Point p = null;

		do
		{
			px = 1 + rnd.nextInt(N);
			py = 1 + rnd.nextInt(N);
			p = new Point(px, py);
			if (grille[px][py] == null && !forbiddenZone.contains(p))
			{
				grille[px][py] = rr;
				props.add(rr);
				return p;
			}
		}
		while (true);
	}

	// ------------------------------------------------------------

	static int robotNum = 0, contractNum = 0;

	/**
	 * Neighbour in direction dir per the diagram, with y growing downward; 8 or any other value
	 * gives the same point.
	 */
	Point nextPoint(Point pp, int dir)
	{
		int cur_x = pp.x;
		int cur_y = pp.y;
		int x, y;

		x = cur_x;
		y = cur_y;
		switch (dir)
		{
            /*
			   0    1    2
               7    8    3
               6    5    4
            */
			case 0:
				x = cur_x-1;
				y = cur_y-1;
				break;
			case 1:
				x = cur_x;
				y = cur_y-1;
				break;
			case 2:
				x = cur_x+1;
				y = cur_y-1;
				break;
			case 3:
				x = cur_x+1;
				y = cur_y;
				break;
			case 4:
				x = cur_x+1;
				y = cur_y+1;
				break;
			case 5:
				x = cur_x;
				y = cur_y+1;
				break;
			case 6:
				x = cur_x-1;
				y = cur_y+1;
				break;
			case 7:
				x = cur_x-1;
				y = cur_y;
				break;
		}
		return new Point(x, y);
	}

	// ---------------------------------------------------------------------


	static int inDir(Point p1, Point p2, int d)
	{
		// Projects p1 - p2 onto direction d without normalising, with y flipped so up is positive.
		// Example: p1 (5,2) and p2 (3,4) give dx 2 and dy 2, so direction 2 scores 4 and direction
		// 6 scores -4.
		int dx = p1.x-p2.x, dy = p2.y-p1.y;

		switch (d)
		{
            /*
			   0    1    2
               7    *    3
               6    5    4
            */
			case 0:
				return dy-dx;
			case 1:
				return dy;
			case 2:
				return dx+dy;
			case 3:
				return dx;
			case 4:
				return dx-dy;
			case 5:
				return -dy;
			case 6:
				return -dx-dy;
			case 7:
				return -dx;
		}
		return 0;
	}

	// ------------------------------------------------------------

	int distance(Point p1, Point p2)
	{
		// King-move distance, the number of 8-direction steps between two cells.
		return Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
	}

	// ------------------------------------------------------------

	static int newX(int x, int dir)
	{
		// x change for direction dir, matching nextPoint; newY does the same for y, and environs
		// uses both.
		switch (dir)
		{
            /*
			   0    1    2
               7    *    3
               6    5    4
            */
			case 0:
			case 7:
			case 6:
				return x-1;
			case 2:
			case 3:
			case 4:
				return x+1;
		}
		return x;
	}

	static int newY(int y, int dir)
	{
		switch (dir)
		{
            /*
			   0    1    2
               7    *    3
               6    5    4
            */
			case 0:
			case 1:
			case 2:
				return y-1;
			case 4:
			case 5:
			case 6:
				return y+1;
		}
		return y;
	}

	// ------------------------------------------------------------

	static class GCAgent extends TickerBehaviour
	{
		/**
		 * seen holds messages first found this period, old those found the period before.
		 */
		Set seen, old;
		private final Controleur controleur;
		GCAgent(Controleur controleur, long W)
		{
			super(controleur, W);
			this.controleur = controleur;
			seen = new HashSet();
			old = new HashSet();
		}

		/**
		 * Drains the queue each period. A message already seen last period is printed and dropped,
		 * with a REJECT reply for a PROPOSE; newer ones are put back for the other behaviours. A
		 * message left unread for one to two periods is therefore discarded.
		 */
		protected void onTick()
		{
			ACLMessage msg = myAgent.receive();
			while (msg != null)
			{
				if (!old.contains(msg))
					seen.add(msg);
				else
				{
					System.out.println("==== Flushing message:");
					controleur.dumpMessage(msg);
					if (msg.getPerformative() == ACLMessage.PROPOSE)
					{
						ACLMessage nak = msg.createReply();
						nak.setPerformative(ACLMessage.REJECT_PROPOSAL);
						controleur.send(nak);
					}
				}
				msg = myAgent.receive();
			}
			for (Iterator i = seen.iterator(); i.hasNext();)
				myAgent.putBack((ACLMessage)i.next());
			// old is emptied and reused as the next seen set, so the two sets swap roles.
			old.clear();
			Set temp = old;
			old = seen;
			seen = temp;
		}
	}  // end of inner class GCAgent
	// ----------------------------------------------------

	static long t0 = System.currentTimeMillis();

	void dumpMessage(ACLMessage m)
	{
		// Prints seconds since class load, performative, sender, receivers, conversation id and
		// content cut to 40 characters.
		System.out.print("t="+(System.currentTimeMillis()-t0)/1000.f+" in "+getLocalName()+": "+ACLMessage.getPerformative(m.getPerformative()));
		System.out.print("  from: "+(m.getSender() == null ? "null" : m.getSender().getLocalName())+" --> to: ");
		for (Iterator i = m.getAllReceiver(); i.hasNext();)
			System.out.print(((AID)i.next()).getLocalName()+", ");
		System.out.println("  cid: "+m.getConversationId());
		String c = m.getContent();
		if (c != null && c.length() > 40) c = c.substring(0, 40)+".... ";
		System.out.println("  content: "+c);
	}

	// ------------------------------------------------------------
}

// class Controleur

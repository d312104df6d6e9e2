/*
 * Runs a delivery agent that registers its service and then drives three behaviours over shared
 * fields. HandleCtlMsg reads INFORM messages from the controller. It sets identity, position and
 * limits, answers each STATE with a MOVE request computed by pickMove, renews the contract-net
 * responder on STOP and deletes the agent on FIN. Purchasing bids on contract CFPs and stores won
 * contracts in contracts, and HandlePickUps moves a picked-up contract into load. pickMove runs a
 * FETCH-then-DELIVER cycle over these two lists and uses dirOf to turn a target into one of eight
 * directions.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.Behaviour;
import jade.core.behaviours.CyclicBehaviour;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.FailureException;
import jade.domain.FIPAAgentManagement.NotUnderstoodException;
import jade.domain.FIPAAgentManagement.RefuseException;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetResponder;
import jade.util.leap.ArrayList;

import java.awt.Point;

@SuppressWarnings("unchecked")
public class Livreur extends JVAgent implements Constants6802 {

  AID control;
  DFAgentDescription dfd;
  ServiceDescription sd;

  Behaviour achatB;

  int id  =  0;
  Point position  = new Point(0,0);
  /**
   * Starts at (-1,-1), which differs from the initial position, so the first pickMove is not
   * treated as blocked; after that it holds the position seen at the previous move.
   */
  Point lastPos = new Point(-1,-1);
  /**
   * Target of the current leg: a contract's pos while fetching, a load's dest while delivering,
   * null while wandering.
   */
  Point dest;
  /**
   * Defaults, overwritten by the fourth and fifth values of the controller's ID message.
   */
  int NJOURS = 7;
  int NHEURES = 600;

  int etat = 0;       // WANDER: repos, FETCH: aller chercher, DELIVER: livrer
  /**
   * 8 lies outside the directions 0..7, so nextPoint, newX and newY treat it as no move; dirOf
   * also returns 8 when source and destination are equal.
   */
  int dir = 8;        // no direction

  /**
   * Contracts won but not yet collected, kept in award order; prepareResponse refuses new CFPs
   * once four are held.
   */
  ArrayList contracts = new ArrayList();
  /**
   * Contracts on board; the first one's dest is the delivery target.
   */
  ArrayList load = new ArrayList();
	
  protected void setup() {
    // Register into DF
    sd = new ServiceDescription();
    sd.setType(LIVREUR);
    sd.setName("Speedy");
    sd.setOwnership("Marc Dubois");
    register(sd);

    // control must be found before HandleCtlMsg is built below, because that behaviour's template
    // matches this sender.
    control = getService(CONTROLEUR);
    if(control == null) System.out.println("Controleur est ABSENT... Demarrer Controleur avant " +
                                          "les agents: \n");

    addBehaviour(new HandleCtlMsg(this, this));
    // achatB keeps a handle on the responder so a STOP message can remove it and put a new one in
    // its place.
    addBehaviour(achatB = new Purchasing(this, this));
    addBehaviour(new HandlePickUps(this, this));

  } // Setup
  
  String getID(){
  	return "Livreur "+getLocalName();
  }

  // =====================
  // Receive control info
  static class HandleCtlMsg extends CyclicBehaviour {
    MessageTemplate InfoFromCtl;
    private final Livreur owner;

    HandleCtlMsg(Livreur a, Agent ag) {
      super(ag);
      owner = a;

      // Only INFORM messages from the controller match; other messages stay queued for the other
      // behaviours.
      InfoFromCtl = MessageTemplate.and( MessageTemplate.MatchPerformative(ACLMessage.INFORM),
                                         MessageTemplate.MatchSender(owner.control) );
    }

    public final void action() {
      // When nothing matches, block() suspends this behaviour until a new message arrives.
      ACLMessage msg = myAgent.receive(InfoFromCtl);
      if (msg != null) {
      	String info = msg.getContent();
      	owner.trace("INFO <-CTL: " + info );
      	// Content is key=value; e.g. ID=3,5,7,7,600 sets id 3, position (5,7), NJOURS 7 and
      	// NHEURES 600.
      	String[] data = info.split("=");  // split arguments or rhs
      	if(data[0].equals("ID")){
				  String[] args = data[1].split(",");
				owner.id = Integer.parseInt(args[0]);
				owner.position = new Point(Integer.parseInt(args[1]),Integer.parseInt(args[2]));
				owner.NJOURS = Integer.parseInt(args[3]);
				owner.NHEURES = Integer.parseInt(args[4]);
			} else if(data[0].equals("STATE")){
				// majEtat uses only the third and fourth comma-separated values of the STATE
				// payload, as x and y.
				owner.majEtat(data[1]);
				
				
				// Each STATE gets one MOVE reply, built from the controller's message so that it
				// goes back to the sender.
				ACLMessage reply = msg.createReply();
				reply.setPerformative(ACLMessage.REQUEST);
				reply.setContent("MOVE="+owner.pickMove());
				owner.send(reply);
			} else if (data[0].equals("STOP")){  
				// Arret du jour
				owner.removeBehaviour( owner.achatB );
        // A new responder replaces the old one, so any contract-net dialogue in progress and its
        // stored proposal are dropped.
        owner.addBehaviour( owner.achatB = new Purchasing(owner, myAgent) );
      } else if (data[0].equals("FIN")){
        owner.trace(3,msg.getContent());
        owner.trace(3,"------------------------------");
        // doDelete ends the agent together with all its behaviours.
        owner.doDelete();
      }
		}
		else block();
	}
  }

  // ==========================
  // Engagement d'un contract
  // Template FIPA
  MessageTemplate template = MessageTemplate.and(MessageTemplate.MatchProtocol("fipa-contract-net"),
                                                 MessageTemplate.MatchPerformative(ACLMessage.CFP) );

  /**
   * Answers contract-net CFPs that match template; that field is set when the instance is created,
   * before setup runs, so it exists when this constructor reads it.
   */
  static class Purchasing extends ContractNetResponder {
    /**
     * Kept between the two callbacks so that the accepted bid can be logged.
     */
    int proposal = 0;
    private final Livreur owner;

    public Purchasing(Livreur a, Agent ag) {
      super(ag, a.template);
      owner = a;
    }

    protected ACLMessage prepareResponse(ACLMessage cfp) throws NotUnderstoodException, RefuseException {
      String request = cfp.getContent();
      String[] splt = request.split("=");
      // Bids only on CONTRACT requests and only while fewer than four contracts await pickup;
      // anything else is refused.
      if (splt[0].equals("CONTRACT") && owner.contracts.size()<4) {
        // Random bid from 0 to 9; e.g. Math.random() returning 0.73 gives 7.
        proposal = (int)(Math.random() * 10);
        ACLMessage retour = cfp.createReply();
        retour.setPerformative( ACLMessage.PROPOSE );
        retour.setContent(""+proposal);
        return retour;
      } else
        throw new RefuseException("evaluation-failed");
    }
    protected ACLMessage prepareResultNotification(ACLMessage cfp, ACLMessage propose, ACLMessage accept)
      throws FailureException {
      try {
				// The accepted contract arrives as a serialized Contrat; a failure is only logged,
				// which leaves contracts unchanged.
				Contrat c = (Contrat) accept.getContentObject();
				owner.contracts.add(c);
        System.out.println("-- "+owner.getLocalName()+" $"+ proposal + " <- " + c );
      } catch (Exception ex) {
        System.out.println("=== Problem CN Purchase");
        ex.printStackTrace();
      }
      // No result message is returned to the initiator.
      return null;
    }
  }

  // ===================================
  // Something to pickup
  static class HandlePickUps extends CyclicBehaviour {
    MessageTemplate mt;
    private final Livreur owner;

    HandlePickUps(Livreur a, Agent ag) {
      super(ag);
      owner = a;

      // Matches only ACCEPT_PROPOSAL messages tagged with the PICKUP protocol.
      mt = MessageTemplate.and( MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL),
                                MessageTemplate.MatchProtocol(PICKUP) );
    }
    public final void action() {
      ACLMessage msgIn = myAgent.receive(mt);
      if (msgIn != null) {
        try {
          Contrat c = (Contrat) msgIn.getContentObject();
          owner.load.add(c);
          // List.remove relies on Contrat equality between the stored contract and this
          // deserialized copy.
          if(owner.contracts.remove(c))
            System.out.println("=========== Remove worked");
          // Switching to DELIVER here makes the next pickMove head for the oldest load's
          // destination.
          owner.etat = DELIVER;
          owner.dest = ((Contrat)owner.load.get(0)).dest;

          System.out.println(" --- Pickup:" + c );
        } catch(Exception ex) {
          owner.trace("=== Problem receiving Contract");
          ex.printStackTrace();
        }
      }
      else block();
    }
  }
  
	/**
	 * Needs at least four comma-separated fields; it updates position in place, and pickMove
	 * compares that position with lastPos.
	 */
	void majEtat(String info){
		String[] args = info.split(",");
		int x = Integer.parseInt(args[2]);
		int y = Integer.parseInt(args[3]);
		position.setLocation(x,y);
	}
	
	/**
	 * Applies rules in priority order: a blocked check, then picking a target, handling arrival,
	 * or heading toward the target. It stores the position in lastPos and the result in dir so the
	 * next call can detect blocking and keep its heading.
	 */
	int pickMove(){
		// rule-based action selection
		int action = dir;		// default keep going straight
		
		trace(" Move: "+contracts.size()+", "+load.size()+
				(dest==null?" no dest. ":" -> ["+dest.x+"-"+dest.y+"]"));
		// An unchanged position since the last move means the step did not happen, so a random
		// direction from 0 to 7 is tried.
		if(position.equals(lastPos)){
			// bloqué!
			action = rnd.nextInt(8);
		} else if(dest == null){
			// With no target and no contract the agent keeps its previous heading, which may be 8
			// (no move).
			if(contracts.isEmpty()){		// volant?
				action = dir;
			} else {										// get pickup
				// Contracts are served in order: the first one's pickup point becomes the target.
				etat = FETCH;
				dest = ((Contrat)contracts.get(0)).pos;
				action = dirOf(position,dest);
				trace(action+" -> ["+dest.x+"-"+dest.y+"]");
			}
		} else if(position.equals(dest)){
			if(etat == FETCH){			// at pickup point
				// On arrival at the pickup the first contract moves into load, and the first
				// load's delivery point becomes the target.
				Contrat c = (Contrat)contracts.remove(0);
				load.add(c);
				Contrat first = (Contrat)load.get(0);
				etat = DELIVER;
				dest = first.dest;
				action = dirOf(position,dest);
			} else if(etat == DELIVER){
				// Tells the controller that a delivery happened here before the matching loads are
				// dropped.
				send(newMsg(ACLMessage.REQUEST, "LIVRER", control));	// cargo delivered
				int i = 0;
				// Drops every load whose dest is here; i advances only when nothing was removed,
				// because a removal shifts the next item into slot i. E.g. dests [P,P,Q] at P
				// leave [Q].
				while( i < load.size()){
					Contrat c = (Contrat)load.get(i);
					if(c.dest.equals(position))
						load.remove(i);
					else i++;
				}		// livrer la charge
				
				// set next destination
				if(!load.isEmpty()){					// aller livrer
					// Next target: remaining loads first, then pending pickups, otherwise wander
					// with no target.
					etat = DELIVER;
					dest = ((Contrat)load.get(0)).dest;
				} else if(!contracts.isEmpty()){		// aller chercher 
					etat = FETCH;
					dest = ((Contrat)contracts.get(0)).pos;
				} else {								// revenir au repos
					etat = WANDER;
					dest = null;
				}
				// With no target a random direction is taken instead of dirOf.
				action = dest==null ? rnd.nextInt(8) : dirOf(position,dest);
			} // Livrer
		} else 		// deplacer vers la destination
			action = dirOf(position,dest);
			
		// Saved after choosing, so the next call compares the newly reported position with this
		// one.
		lastPos.setLocation(position);
		dir = action;
		trace("   dir: "+dir);
		return action;
	}
	
	/**
	 * Steps one cell: 0 NW, 1 N, 2 NE, 3 E, 4 SE, 5 S, 6 SW, 7 W, with y growing southward; any
	 * other d, such as 8, returns the same coordinates. E.g. (4,4) with 2 gives (5,3).
	 */
	Point nextPoint(Point last, int d){
		int x = last.x, y=last.y;
		switch(d){
			case 0: {x--; y--; break;}
			case 1: {          y--; break;}
			case 2: {x++; y--; break;}
			case 3: {x++;      ; break;}
			case 4: {x++; y++; break;}
			case 5: {     y++; break;}
			case 6: {x--; y++; break;}
			case 7: {x--;      ; break;}
			}
		return new Point(x,y);	
	}
	
	/**
	 * Same x step as nextPoint for direction dir.
	 */
	static int newX(int x, int dir){
		switch(dir){
			case 0: 
			case 6: 
			case 7: return x-1;
			case 2: 
			case 3: 
			case 4: return x+1;
			}
		return x;	
	}
	
	/**
	 * Same y step as nextPoint: y-1 for directions 0, 1 and 2, y+1 for 4, 5 and 6.
	 */
	static int newY(int y, int dir){
		switch(dir){
			case 0: 
			case 1: 
			case 2: return y-1;
			case 4: 
			case 5: 
			case 6: return y+1;
			}
		return y;
	}
	
	// Compute "gain" of taking an angle depending on location of head relative to dest
	static int inDir(Point head, Point dest, int angle){		
	
	// dx is positive when head lies east of dest, and dy is positive when dest lies south of head;
	// e.g. head (5,5) and dest (2,3) give dx 3 and dy -2, so angle 0 scores -5 and angle 4 scores
	// 5.
	int dx = head.x - dest.x;
	int dy = dest.y - head.y;
	switch(angle) {
		case 0: {return dy-dx;}
		case 1: {return dy;}
		case 2: {return dy+dx;}
		case 3: {return dx;}
		case 4: {return dx-dy;}
		case 5: {return -dy;}
		case 6: {return -dy-dx;}
		case 7: {return -dx;}
		}
	// Angles outside 0..7 score 0.
	return 0;
	}
	
	int distance(Point p1, Point p2){
		// Chebyshev distance, which equals the number of eight-way moves between two cells; (1,1)
		// to (4,6) gives 5.
		return Math.max(Math.abs(p1.x - p2.x),Math.abs(p1.y - p2.y));	
	}
	
	// basic function calculating a direction (0..7) between two points
	//  optimisée pour un déplacement en diagonale.
	int dirOf(Point src, Point dest){
		int x = dest.x-src.x;
		// After the flip, a positive y means the destination lies north.
		int y = src.y-dest.y;	// direction y est inversée
		if(x==0){		// N, S
			// Straight north or south; identical points give 8.
			return (y>0 ? 1 : y<0 ? 5 : 8);
		} else if (x>0){
			if(y>0){	// NE
				// Same ratio rule in every quadrant: a north/east ratio of at least 2 gives N, a
				// ratio between 1/2 and 2 gives the diagonal, anything else gives E. E.g. x 1, y 4
				// gives 1; x 2, y 2 gives 2; x 3, y 1 gives 3.
				if(2*x<=y) return 1;
				else if(x<=2*y) return 2;
				else return 3;
			} else {	// SE
				// y 0 also lands here and gives E; x 2, y -2 gives 4; x 1, y -3 gives 5.
				if(-2*y<=x) return 3;
				else if(-y<=2*x) return 4;
				else return 5;
			}
		} else {
			if(y<0){	// SW
				// x -1, y -3 gives 5; x -2, y -2 gives 6; x -3, y -1 gives 7.
				if(y<=2*x) return 5;
				else if(2*y<=x) return 6;
				else return 7;
			} else {	// NW
				// y 0 lands here and gives W; x -2, y 2 gives 0; x -1, y 3 gives 1.
				if(x<=-2*y) return 7;
				else if(2*x<=-y) return 0;
				else return 1;
			} 
		} 
	}

	
} // Livreur

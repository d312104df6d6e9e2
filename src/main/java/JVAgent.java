/*
 * Base agent that gives subclasses a key pair, directory registration that publishes the public
 * key, directory lookups and message builders. Every message gets a conversation id, and trace
 * output goes to the console and to one log file shared by the container. register and searchDF
 * depend on the agent already running, so they belong in setup or later.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.SearchConstraints;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.lang.acl.ACLMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class JVAgent extends Agent implements Constants6802 {

	/**
	 * Built with the agent, so the key pair exists before register publishes it.
	 */
	Keys keys = new Keys();
	Random rnd = new Random();

	//----------------------------------------------------------------------
	// gestion de l'enregistrement
	//----------------------------------------------------------------------

	void register(ServiceDescription ds) {

		DFAgentDescription dfd = new DFAgentDescription();
		dfd.setName(getAID());

		try {
			// remove existing registration
			if (DFService.search(this,dfd).length>0)
				DFService.deregister(this);

			// add new registration
			dfd.addServices(ds);
			// The public key is published as a second service named "K" followed by the key, so
			// peers can read it from the directory.
			ServiceDescription ds2 = new ServiceDescription();
			ds2.setType("publicKey");
			ds2.setName("K"+keys.getPublicKey());
			dfd.addServices(ds2);

			DFService.register(this,dfd);
			trace("Registration: OK");
		} catch (FIPAException fe) { 
			trace("DF registration failed: " + fe.getMessage());
			// If registration fails, the agent deletes itself rather than running unlisted.
			doDelete();
		}
	}

	//----------------------------------------------------------------------
	// Recherche de la liste des agents offrant un service donné (cad qui 
	// ont été publiés sur le DF).
	//----------------------------------------------------------------------

	Set searchDF (String type) {
		// A raw set of AIDs. If the search fails it keeps the entries added so far, or stays
		// empty.
		Set ids = new HashSet();
		SearchConstraints c = new SearchConstraints();
		// A limit of -1 asks the directory for every match instead of its default cap.
		c.setMaxResults (new Long(-1));
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType(type);
		dfd.addServices(sd);
		try { 
			DFAgentDescription[] dfds = DFService.search(this,dfd,c); 
			for (int i = 0; i < dfds.length; i++) {
				// Priority 0 is never logged and is printed only when niveau_trace exceeds 2.
				trace (0, dfds[i].getName().getLocalName());
				ids.add (dfds[i].getName());
			}
		} catch (Exception e) { 
			e.printStackTrace();
			trace("Problem searching for " + type + ": " + e.getMessage());
		}
		return ids;
	}

	/**
	 * Returns the first match, or null when nothing matches or the search throws.
	 */
	AID getService (String type) {
		DFAgentDescription dfd = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType(type);
		dfd.addServices(sd);
		try { 
			DFAgentDescription[] dfds = DFService.search(this,dfd);
			if (dfds.length > 0) return dfds[0].getName();
		} catch (Exception e) { }
		return null;
	}

	//-----------------------------------------------------------------------
	// Methodes liees aux agents
	//-----------------------------------------------------------------------

	protected void takeDown() {
		trace(getLocalName()+" is now shutting down.");
		try { DFService.deregister(this); }
		catch (Exception e) { }
	}

	ACLMessage newMsg(int performative, String content) {
		return newMsg(performative, content, null);
	}
	/**
	 * Overloads are chosen by the static type of content, so a String argument goes to the String
	 * version even when it is meant as an object.
	 */
	ACLMessage newMsg(int performative, Object content) {
		return newMsg(performative, content, null);
	}

	ACLMessage newMsg(int performative, String content, AID aid) {
		ACLMessage msg = newMsg(performative);
		if (aid != null) msg.addReceiver(aid);
		msg.setContent (content);
		msg.setLanguage("String");
		return msg;
	}

	ACLMessage newMsg(int performative, Object content, AID aid) {
		ACLMessage msg = newMsg(performative);
		if (aid != null) msg.addReceiver(aid);
		// A content that is not Serializable fails the cast. The exception is printed, and the
		// message still goes out marked "Java" with no content set.
		try { msg.setContentObject((Serializable)content); }
			catch (Exception e) { e.printStackTrace(); }
			msg.setLanguage("Java");
			return msg;
	}

	/**
	 * Every other newMsg builds on this one, so each message gets a fresh conversation id and the
	 * "Default" protocol.
	 */
	ACLMessage newMsg(int performative) {
		ACLMessage msg = new ACLMessage(performative);
		msg.setConversationId(genCID());
		msg.setProtocol("Default");
		return msg;
	}

	/**
	 * Static, so the counter runs across every JVAgent in the JVM, while cidBase stays per
	 * instance.
	 */
	protected static int cidCnt = 0;
	String cidBase;
	/**
	 * cidBase is built on the first call. Agent "L1" with hash 12345 and time%10000 of 678 gets
	 * base "L112345678_", then ids "L112345678_0", "L112345678_1", and so on.
	 */
	String genCID() { 
		if (cidBase == null) { 
			cidBase = getLocalName() + hashCode() + System.currentTimeMillis() % 10000 + "_"; 
		}
		return cidBase + (cidCnt++); 
	}
	String getPerformative(ACLMessage msg) {
		return ACLMessage.getPerformative(msg.getPerformative());
	}
	/* Traces */
	
	protected int niveau_trace = 0;

	public void trace(String s) {
		trace(1, s);
	}
	
	/**
	 * With niveau_trace at 0, only priority 3 or more is printed. trace("x") has priority 1, so it
	 * is logged but not printed.
	 */
	public void trace(int priorite, String s) {
		if (niveau_trace + priorite > 2)
			System.out.println(">> "+getLocalName()+") "+s);
		if (priorite > 0) log(s);
	}
		
	private static PrintWriter tracef = null;
	public void log(String  s) {
		// Only opening the file is inside the lock, so the first caller creates it and later
		// writes reuse it.
		synchronized (JVAgent.class) {    // tracef est partage par les agents du conteneur
			if (tracef == null)
				tracef = ouvrirTrace("Log6802");
		}
		tracef.println(getID()+": "+s);
		tracef.flush();
			}

	// Creation du fichier de trace préfixé (aussi pour JVGuiAgent)
	static PrintWriter ouvrirTrace(String prefixe) {
		String fname = getNewName(prefixe);
		try {
			PrintWriter f = new PrintWriter(new FileWriter(fname));
			f.println("============== Log started: "+new Date()+" ==============");
			f.println();
			return f;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return new PrintWriter(Writer.nullWriter());   // pas de fichier: traces perdues
		}
	}

	/**
	 * Picks the first name not on disk: "Log6802", then "Log6802-1", "Log6802-2", and so on.
	 */
	private static String getNewName (String s) {
		String id = s;
		for (int n = 1; (new File(id)).exists(); n++) {
			id = s+"-"+n;
		}
		return id;
	}
	
	String Msg2String(ACLMessage msg) {
		// Produces text like "[INFORM from L1: content]".
		String res = "["+ACLMessage.getPerformative(msg.getPerformative())+" from "+senderID(msg)+": ";
		return res + msg.getContent()+"]";
	}

	String senderID(ACLMessage msg) {
		return msg.getSender().getLocalName();
	}
	
	String getID() {
		return "JVAgent "+getLocalName();
	}
	
	void println(String s) {
		System.out.println(s);
	}

} // End of class

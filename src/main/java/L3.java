/*
 * Runs a delivery agent on the JADE platform: it takes contracts from a controller, steps across a
 * grid to their sources and to corner delivery points, and buys or sells spare contracts with
 * other agents of the same service type. setup registers the agent, looks up the controller and
 * starts four behaviours. HandleCtlMsg answers each STATE message with a move chosen by pickMove.
 * HandlePickUps and Purchasing add contracts, and BuyerBehaviour answers private sale offers. All
 * of them share the agent's fields (contracts, load, money, pos, heure, cases). A SellerBehaviour
 * is started from the STATE handler only while no sale is running, and its onEnd clears
 * negotiating so a later sale can start; STOP resets the round through init and FIN deletes the
 * agent.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.SimpleBehaviour;
import jade.domain.DFService;
import jade.domain.FIPANames;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.FailureException;
import jade.domain.FIPAAgentManagement.NotUnderstoodException;
import jade.domain.FIPAAgentManagement.RefuseException;
import jade.domain.FIPAAgentManagement.SearchConstraints;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetResponder;
import jade.util.leap.ArrayList;

import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class L3 extends JVAgent implements Constants6802 {
   // Description technique:
   //    Deux types de comportement :
   //        - ceux faits pour repondre aux requetes du Controleur (buts et mouvements)
   //        - ceux faits pour acheter des contrats.
   //     Les contrats inutiles, trop chers, sont revendus de gre a gre

   // Etat general du transporteur
   AID control;                  // Controleur
   DFAgentDescription dfd;      // Cherche d'autres P2P
   /**
    * Service description built in setup and passed to register; its type is the one searchPlayers
    * looks for.
    */
   ServiceDescription sd;      // SVC

   /**
    * Set from the ID message; bestDest and testDir treat a neighbouring cell holding this value
    * like a free cell.
    */
   int id = 0;                  // recu par le message ID
   Point pos = new Point(0, 0); // position, recue du Controleur
   /**
    * Starts at (-1,-1), unlike the initial pos (0,0), so the first pickMove is not treated as
    * blocked; it is updated in place at the end of every pickMove.
    */
   Point lastPos = new Point(-1, -1);   //lastPos mis a jour par pickMove
   /**
    * Target chosen by bestDest on each turn; null means no target, and pickMove then keeps the
    * previous dir.
    */
   Point dest;                  // destination du prochain contrat
   /**
    * NJOURS and NHEURES are overwritten by the ID message; NHEURES sets the end-of-match cutoffs
    * used in optInventory and evaluation.
    */
   int NJOURS = 7;              // peut varier dans differents matches
   int NHEURES = 600;           // ---   "  ---- --- ------------------

   /**
    * Directions run 0 to 7 clockwise from up-left; 8 means stay in place, which is what dirOf
    * returns for equal points.
    */
   int dir = 8;                 // derniere direction tentee
   int jour = 0;                // jour du match
   int heure = 0;               // mise a jour par STATE
   /**
    * Lowered by Purchasing, raised by deliveries in pickMove, and replaced outright by the balance
    * the controller sends in CONFIRM replies.
    */
   int money = SEED_MONEY;      // argent disponible

   /**
    * Each count/sum pair feeds prt1, which prints the sum divided by the count as an average.
    */
   int bought1 = 0;              // Buyer ==> CTL (message a Controleur)
   int sum1 = 0;
   int bought2 = 0;             // Buyer ==> other than CTL
   int sum2 = 0;
   int sold = 0;
   int sum3 = 0;
   int delivered = 0;
   int sum4 = 0;

   /**
    * Every contract held, carried or not; load is the subset already picked up, and each entry of
    * load is also in this list.
    */
   ArrayList contracts = new ArrayList();   // tous mes contrats

   /**
    * Contracts physically carried; an entry leaves both load and contracts when it is delivered or
    * sold.
    */
   HashSet load = new HashSet();    // contrats transportes
   /**
    * Delivery corners; reaching any of them makes pickMove send LIVRER and settle carried
    * contracts bound for that corner.
    */
   HashSet terminus = new HashSet();    // points de livraison
   /**
    * Contract offered by the running SellerBehaviour; while it is non-null no other sale is
    * started.
    */
   Contrat negotiating = null;
   /**
    * Earliest hour at which a new sale may start; pushed to heure + 10 whenever a sale starts.
    */
   int nextNego = 10;

   /*****   SETUP   *****/
   protected void setup() {
      // Initialisation des variables JADE
      sd = new ServiceDescription();
      // Registers under LIVREUR, the same type searchPlayers queries, so agents of this kind find
      // each other.
      sd.setType(LIVREUR);
      sd.setName("Speedy");
      sd.setOwnership("Equipe");
      register(sd);        //DF

      // Acquisition de l'AID du controleur ou on se plug...
      control = getService(CONTROLEUR);
      // Only a warning is printed; setup goes on and every behaviour is still added.
      if (control == null) {
         System.out.println("Controleur est ABSENT... Demarrer Controleur avant les agents: \n");
      }
      // Les comportements generaux
      terminus.add(new Point(1, 1));
      terminus.add(new Point(1, XY_LIM));
      terminus.add(new Point(XY_LIM, 1));
      terminus.add(new Point(XY_LIM, XY_LIM));

      // Must come after control is set, because the HandleCtlMsg constructor builds its sender
      // template from control.
      addBehaviour(new HandleCtlMsg(this, this));
      addBehaviour(new HandlePickUps(this, this));
      addBehaviour(new BuyerBehaviour(this, this));

      // Only CFP messages under the FIPA contract-net protocol reach Purchasing.
      MessageTemplate template = MessageTemplate.and(
              MessageTemplate.MatchProtocol(FIPANames.InteractionProtocol.FIPA_CONTRACT_NET),
              MessageTemplate.MatchPerformative(ACLMessage.CFP));
      addBehaviour(new Purchasing(this, this, template));
      niveau_trace = 1;
   }

   /**
    * Called on STOP to reset the round; id, pos, lastPos, terminus, cases, NJOURS and NHEURES are
    * kept. The first sale hour is drawn from 0 to 29.
    */
   void init() {
      trace("Initialisation...");
      heure = 0;
      dest = null;
      dir = 8;
      money = SEED_MONEY;
      contracts = new ArrayList();
      load = new HashSet();
      negotiating = null;
      nextNego = rnd.nextInt(30);
      delivered = 0;
      sold = 0;
      // Stats
      bought2 = bought1 = 0;
      sum4 = sum3 = sum2 = sum1 = 0;
   }


/**************************************************************************
 *                                                                        *
 *            INNER CLASS: HandleCtlMsg : reception INFO/MOVE             *
 *                                                                        *
 **************************************************************************/

   static class HandleCtlMsg extends CyclicBehaviour {
      /**
       * Matches INFORM messages from the controller only.
       */
      MessageTemplate InfoFromCtl;
      private final L3 outer;

      HandleCtlMsg(L3 outer, Agent a) {
         super(a);
         this.outer = outer;
         InfoFromCtl = MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.INFORM),
                 MessageTemplate.MatchSender(outer.control));
      }

      /**
       * Handles one message per call and dispatches on the text before the first '='; block() puts
       * the behaviour to sleep until a new message arrives.
       */
      public final void action() {

         ACLMessage msg = myAgent.receive(InfoFromCtl);
         if (msg != null) {
            String infos = msg.getContent();
            outer.trace(1, "INFO <-CTL: " + infos);
            // For example "ID=3,5,7,7,600" gives carg[0]="ID", and the fields after it are id, x,
            // y, NJOURS and NHEURES in that order.
            String[] carg = infos.split("=");

            if (carg[0].equals("ID")) {
               String[] carg2 = carg[1].split(",");
               outer.id = Integer.parseInt(carg2[0]);
               outer.pos = new Point(Integer.parseInt(carg2[1]), Integer.parseInt(carg2[2]));
               outer.NJOURS = Integer.parseInt(carg2[3]);
               outer.NHEURES = Integer.parseInt(carg2[4]);
            } else if (carg[0].equals("STATE")) {
               // majEtat must run before pickMove, which reads the hour, pos and cases that it
               // sets.
               outer.majEtat(carg[1]);
               ACLMessage reply = msg.createReply();
               // The controller receives MOVE=d as a REQUEST, with d from 0 to 8.
               reply.setPerformative(ACLMessage.REQUEST);
               reply.setContent("MOVE=" + outer.pickMove());
               outer.send(reply);
               // Engage un eventuel Negociating
               if (outer.negotiating == null && outer.heure > outer.nextNego) {
                  outer.negotiating = outer.toSell();
                  if (outer.negotiating != null) {
                     outer.nextNego = outer.heure + 10;
                     // The seller works on the same contract object; its onEnd sets negotiating
                     // back to null.
                     outer.addBehaviour(new SellerBehaviour(outer, myAgent, outer.negotiating));
                     System.out.println("--------- Trying to sell: " + outer.negotiating);
                  }
               }
            } else if (carg[0].equals("STOP")) {
               // STOP prints the stats and calls init, while every behaviour stays installed for
               // the next round.
               outer.trace(3, msg.getContent());
               outer.trace(3, "------------------------------");
               outer.outStats();
               outer.init();
            } else if (carg[0].equals("FIN")) {
               outer.trace(3, msg.getContent());
               outer.trace(3, "------------------------------");
               outer.outStats();
               // FIN prints the stats and removes the agent from the platform.
               outer.doDelete();
            }
         }
         else block();
      }
   }

/**************************************************************************
 *                                                                        *
 *            INNER CLASS: Purchasing (sous Contract Net)                 *
 *                             Reception d'offres hors Controleur         *
 **************************************************************************/

   static class Purchasing extends ContractNetResponder {

      /**
       * proposal holds only the latest bid; the price actually charged is taken from pending,
       * keyed by conversation id.
       */
      int proposal;
      /**
       * Base of every bid; it drops after wins and rises by one after each rejection.
       */
      int base_bid;
      HashMap pending;
      private final L3 outer;

      public Purchasing(L3 outer, Agent a, MessageTemplate mt) {
         super(a, mt);
         this.outer = outer;
         proposal = 0;
         base_bid = 5;
         pending = new HashMap();
      }

      /**
       * Bids only when the CFP content starts with CONTRACT and the agent holds fewer contracts
       * than optInventory; the bid is base_bid plus 0 to 4, for example 5 to 9 when base_bid is 5.
       * Any other case refuses.
       */
      protected ACLMessage prepareResponse(ACLMessage
                                              cfp)
              throws RefuseException, NotUnderstoodException {
         outer.trace("** Initial offer: " + cfp.getContent());
         String[] carg = cfp.getContent().split("=");

         int optInventory = outer.optInventory();

         if ((carg[0].equals("CONTRACT")) && (outer.contracts.size() < optInventory)) {
            // Make a proposal
            proposal = base_bid + outer.rnd.nextInt(5);
            outer.trace("!! " + myAgent.getLocalName() + " bids: " + proposal + ", max=" + (base_bid + 4));
            ACLMessage reply = cfp.createReply();
            reply.setPerformative(ACLMessage.PROPOSE);
            reply.setContent(String.valueOf(proposal)); // Init Price
            // Keeping the bid per conversation lets several auctions run at once without the
            // accept charging another conversation's price.
            pending.put(cfp.getConversationId(), new Integer(proposal));
            return reply;
         } else {
            // Refuse to provide a proposal
            throw new RefuseException("evaluation-failed");
         }
      }

      /**
       * On acceptance the contract comes as a serialized object. base_bid decays to 60%, and if
       * half its value minus 2 is lower still, the two are averaged. For example base_bid 10
       * becomes 6; value 12 gives 4, so base_bid becomes 5. Returning null sends no result
       * notification.
       */
      protected ACLMessage prepareResultNotification(ACLMessage cfp,
                                                     ACLMessage propose, ACLMessage accept)
              throws FailureException {
         try {
            Contrat contract = (Contrat) accept.getContentObject();
            int value = contract.value;
            int bid = value / 2 - 2;
            base_bid = 6 * base_bid / 10;
            if (bid < base_bid) base_bid = (bid + base_bid) / 2;

            System.out.println("-- " + outer.getLocalName() + " $" + proposal + " <- " + contract);
            outer.contracts.add(contract);
            Integer price = (Integer) pending.remove(cfp.getConversationId());
            // Stats
            outer.bought1++;
            outer.sum1 += price.intValue();
            outer.money -= price.intValue();   // peut etre neg.
         } catch (Exception e) {
            System.out.println("=== Problem CN Purchase");
            e.printStackTrace();
         }
         return null;
      }

      protected void handleRejectProposal(ACLMessage cfp,
                                          ACLMessage propose, ACLMessage reject) {
         // Each lost auction raises the next bids by one.
         base_bid++;
         pending.remove(cfp.getConversationId());
      }
   }

/**************************************************************************
 *                                                                        *
 *            INNER CLASS: HandlePickUps     - SrcM, and from CTL         *
 *                             Reception de ''PickUp'' Ctl                *
 *                    ou       Ajout Adhoc (donnes issues d'un agent)     *
 **************************************************************************/

   static class HandlePickUps extends CyclicBehaviour {

      /**
       * Matches ACCEPT_PROPOSAL messages under the PICKUP protocol.
       */
      MessageTemplate mt;
      private final L3 outer;

      HandlePickUps(L3 outer, Agent a) {
         super(a);
         this.outer = outer;
         mt = MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL),
                 MessageTemplate.MatchProtocol(PICKUP));
      }

      public final void action() {

         ACLMessage msg = myAgent.receive(mt);
         if (msg != null) {         // Recu POUR MOI
            try {
               Contrat contract = (Contrat) msg.getContentObject();
               // A contract arriving here counts as carried at once (both lists), so pickMove
               // delivers it at its corner with no loading stop.
               outer.contracts.add(contract);
               outer.load.add(contract);
               System.out.println(" --- Pickup:" + contract);
            } catch (Exception e) {
               outer.trace("=== Problem receiving Contract");
               e.printStackTrace();
            }
         }
         else block();    // attend tjs des PickUp
      }
   }


/**************************************************************************
 *                                                                        *
 *            INNER CLASS: SellerBehaviour                                *
 *                Cree un negociateur sur place (en memoire interne,      *
 *                temporaire) qui enchere vers d'autres joueurs           *
 *                avertis par leur service Livreur (DF)                   *
 **************************************************************************/

   static class SellerBehaviour extends SimpleBehaviour {
      /**
       * state 0 sends the CFP, state 1 collects offers and picks a winner, and state 3 waits for
       * the controller's verdict; state 2 does nothing.
       */
      private int state;
      private boolean finished;
      private MessageTemplate template;
      private long dt;
      /**
       * The two-second deadline counts from construction, not from when state 0 runs; dt holds the
       * milliseconds left.
       */
      private long wakeupTime;

      Contrat contract;
      String contractString;
      /**
       * Maps each found agent's local name to the name of its publicKey service, or "" when it has
       * none.
       */
      Map clientKeys;    // par nom de agent(String)
      Set clients;      // AIDs des amis joueurs
      Set replies;
      /**
       * Lowest price accepted. pos (1,1) and dest (10,4) are 9 apart, which gives 2 + 9/3 = 5.
       */
      int reserve;
      String cID;
      ACLMessage msg, reply;
      Proposal prop, acheteur;
      private final L3 outer;


      SellerBehaviour(L3 outer, Agent a, Contrat contract) {
         super(a);
         this.outer = outer;
         state = 0;
         finished = false;
         wakeupTime = System.currentTimeMillis() + 2000;  //2 s
         clientKeys = new HashMap();
         replies = new HashSet();
         acheteur = null;      // pas encore d'acheteur

         this.contract = contract;
         // Runs after clientKeys is created, since searchPlayers fills it.
         clients = searchPlayers(a);
         System.out.println("Clients: " + clients.size());
         // reservation bidding
         reserve = 2 + outer.distance(contract.pos, contract.dest) / 3;
      }

      public boolean done() {
         return finished;
      }

      /////////  action  - etats traitee dans action
      public void action() {
         switch (state) {
            case 0:      // Sender: start CFP
               msg = createMessage(); // broadcast CFP
               outer.send(msg);
               state++;
               // Sleeps until the deadline, though any incoming message wakes it earlier.
               block(wakeupTime - System.currentTimeMillis());
               break;
            case 1:      // Sender: Listen to answers
               // The template matches the conversation id only, so every performative arrives
               // here; validProposal filters out non-PROPOSE replies.
               msg = myAgent.receive(template);
               if (msg != null)
                  System.out.println("  Offer: " + msg.getContent());
               if (msg != null && (prop = validProposal(msg)) != null) {
                  replies.add(prop);
               }
               dt = wakeupTime - System.currentTimeMillis();
               // Bidding closes when the deadline has passed or when there are as many valid
               // replies as clients.
               if (dt < 0 || replies.size() >= clients.size()) {
                  if (replies.isEmpty()) {
                     // No valid offer: the behaviour ends without answering anyone.
                     finished = true;
                     return;
                  }
                  // Pick the winner, who inform the CTL, and the others
                  acheteur = pickWinner(replies);
                  System.out.println("     Winner: " + acheteur);
                  if (acheteur != null) {
                     reply = acheteur.msg.createReply();
                     String content = acheteur.msg.getContent();
                     // cf is the buyer's signed text, without the '/' and its signature; the reply
                     // carries the buyer's content plus this agent's signature of cf. createReply
                     // addresses the buyer and the controller is added, so both receive the
                     // acceptance.
                     String cf = content.substring(0, content.lastIndexOf('/'));
                     reply.setContent(content + "," + Crypto.getSignature(cf, outer.keys.getPrivateKey()));
                     reply.setPerformative(ACLMessage.ACCEPT_PROPOSAL);
                     reply.addReceiver(outer.control);
                     outer.send(reply);
                  }
                  // A single REJECT_PROPOSAL carrying the winning price (or reserve) is built from
                  // the first reply with its receivers cleared, then addressed to every bidder
                  // except the winner.
                  reply = null;
                  Iterator iter = replies.iterator();
                  while (iter.hasNext()) {
                     Proposal proposal = (Proposal) iter.next();
                     if (reply == null) {
                        reply = proposal.msg.createReply();
                        reply.clearAllReceiver();
                        reply.setPerformative(ACLMessage.REJECT_PROPOSAL);
                        reply.setContent("" + (acheteur == null ? reserve : acheteur.prix));
                     }
                     if (proposal != acheteur)
                        reply.addReceiver(proposal.msg.getSender());
                  }
                  if (reply != null) // to losers
                     outer.send(reply);
                  if (acheteur != null) {
                     state = 3;
                     // Narrows the conversation template to CONFIRM or FAILURE for state 3.
                     template = MessageTemplate.and(template,
                             MessageTemplate.or(
                                     MessageTemplate.MatchPerformative(ACLMessage.CONFIRM),
                                     MessageTemplate.MatchPerformative(ACLMessage.FAILURE)));
                  } else finished = true;
               } else {
                  // attend d'autres offres jusqu'a l'echeance
                  block(dt);
                  return;
               }
               // Waits for the next message before state 3 reads the verdict.
               block();
               break;
            case 2:      // non utilise
               break;
            case 3:      // Sender: conclude sale
               msg = outer.receive(template);
               if (msg == null) {
                  block();
                  return;
               }
               String info = msg.getContent();
               // msg CONFIRM ==> Success/    FAILURE ==> Fail
               if (msg.getPerformative() == ACLMessage.CONFIRM) {
                  outer.trace(3, "   Sale = " + outer.getPerformative(msg) + ":" + info);
                  // The second comma field of the CONFIRM is the new balance, which replaces
                  // money. The sold contract leaves both lists, even if it was being carried.
                  outer.money = Integer.parseInt(info.split(",")[1]);
                  outer.contracts.remove(contract);
                  outer.load.remove(contract);
                  // Stats
                  outer.sold++;
                  outer.sum3 += acheteur.prix;
               } else {
                  outer.trace("Rejected Sale: " + info);
               }
               // Either verdict ends the behaviour, and onEnd then frees negotiating.
               finished = true;
               block();
               break;
            default:
               block();
               break;
         }
      }

      // Quand fini, detroit le negotiating en cours
      public int onEnd() {
         outer.negotiating = null;
         return 0;
      }

      /**
       * Builds the CFP to every client as "name,id,x,y,dx,dy,reserve", e.g. "a,4,1,1,10,4,5",
       * which is the layout extractContract parses. It also sets template to this conversation id,
       * which state 1 needs.
       */
      ACLMessage createMessage() {
         ACLMessage msg2 = outer.newMsg(ACLMessage.CFP, "");
         cID = msg2.getConversationId();
         template = MessageTemplate.MatchConversationId(cID);
         msg2.setProtocol(PROTOCOLE);
         msg2.setLanguage("String");

         for (Iterator iter = clients.iterator(); iter.hasNext(); )
            msg2.addReceiver((AID) iter.next());
         Point a = contract.pos;
         Point b = contract.dest;
         contractString = myAgent.getLocalName() +
                 "," + contract.id + "," +
                 a.x + "," + a.y + "," +
                 b.x + "," + b.y;
         msg2.setContent(contractString + "," + reserve);
         return msg2;
      }

      // Cherche les agents "Livreur" qui contiennent la cle public en service vide
      Set searchPlayers(Agent a) {
         Set clientes = new HashSet();
         SearchConstraints all = new SearchConstraints();
         all.setMaxResults(new Long(-1));
         DFAgentDescription template = new DFAgentDescription();
         ServiceDescription sd = new ServiceDescription();
         sd.setType(LIVREUR);
         template.addServices(sd);
         try {
            DFAgentDescription[] result = DFService.search(a, template, all);
            for (int i = 0; i < result.length; ++i) {
               String key = "";
               DFAgentDescription df_agent = result[i];
               AID client = df_agent.getName();
               if (client.getLocalName().equals(a.getLocalName()))
                  continue;
               // Cherche si Key
               Iterator sit = df_agent.getAllServices();
               while (sit.hasNext()) {
                  ServiceDescription df_service =
                          (ServiceDescription) sit.next();
                  if (df_service.getType().equals("publicKey")) {
                     key = df_service.getName();
                     break;
                  }
               }
               clientes.add(client);
               clientKeys.put(client.getLocalName(), key);
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            outer.trace(3, "Problem searching " + e.getMessage());
         }
         return clientes;
      }


      // Analyse d'un proposal
      Proposal validProposal(ACLMessage m) {
         if (m.getPerformative() != ACLMessage.PROPOSE) {
            outer.trace("Not PROPOSE");
            return null;
         }
         String localID = m.getSender().getLocalName();
         String[] cargs = m.getContent().split("/");
         String prop = cargs[0];
         String sig = cargs.length > 1 ? cargs[1] : "";
         String[] cargs2 = prop.split(",");
         if (!cargs2[0].equals(localID)) {
            outer.trace(2, "Acheteur doesnt match Sender");
            return null;
         }
         int price = 0;
         int delay = 0;
         try {
            price = Integer.parseInt(cargs2[7]);
            delay = Integer.parseInt(cargs2[8]);
            String key = (String) clientKeys.get(localID);
            // A key without a leading 'K' is only traced; the rest of it must still parse as an
            // integer, or the catch below drops the offer.
            if (key.charAt(0) != 'K') {
               outer.trace(3, "bad Key: " + key);
            }
            // The signature is checked over the unsigned part only, using the sender's key read as
            // a number.
            if (!Crypto.checkSignature(sig, prop,
                    Integer.parseInt(key.substring(1, key.length())))) {
               outer.trace(2, "Mauvaise signature");
               return null;
            }
         } catch (Exception e) {
            outer.trace("Probleme 3");
            return null;
         }
         return new Proposal(localID, price, delay, m);
      }

      // Parmi toutes les propositions de Buy, choisit le meilleur
      // parmi les acceptables. Null si aucun.
      // Rule:  - accepte seulement si prix >= prix_de_reserve (tout besoin confondu)
      //        - prend le plus gros
      //        - en cas d'egalite, garde le premier trouve
      Proposal pickWinner(Set replies) {
         int mp = reserve - 1;
         Proposal winner = null;
         boolean equality = false;
         for (Iterator iter = replies.iterator(); iter.hasNext(); ) {
            Proposal curr = (Proposal) iter.next();
            if (curr.prix > mp) {
               winner = curr;
               mp = winner.prix;
               equality = false;
            } else if (curr.prix == mp) equality = true;
         }
         return mp < reserve ? null : winner;
      }

   }


/**************************************************************************
 *                                                                        *
 *            INNER CLASS: BuyerBehaviour                                 *
 *                Cree dans l'agent a chaque fois qu'un autre agent       *
 *                livreur peut me vendre qqch                             *
 **************************************************************************/

   static class BuyerBehaviour extends SimpleBehaviour {

      /**
       * state 0 waits for any sale CFP; state 1 follows one conversation until it ends.
       */
      private int state;
      private boolean finished;
      int offre;
      private MessageTemplate template;
      Contrat contrat;
      /**
       * Seller's reserve, parsed from the CFP by extractContract.
       */
      int prixMin;
      String SellerLocID;        // local name (ordinaire)

      String contractPart, mess, cID;
      ACLMessage msg, reply;
      private long dt;
      private long wakeupTime;
      private final L3 outer;

      BuyerBehaviour(L3 outer, Agent a) {

         super(a);
         this.outer = outer;
         state = 0;
         finished = false;
         template = MessageTemplate.and(
                 MessageTemplate.MatchPerformative(ACLMessage.CFP),
                 MessageTemplate.MatchProtocol(PROTOCOLE));
         contrat = null;
         prixMin = 0;
         wakeupTime = System.currentTimeMillis() + 2000;
      }

      public boolean done() {
         return finished;
      }

      public void action() {
         switch (state) {
            case 0:      // Buyer - Etat 1: en tente une evaluation du contrat
               // With no message, break reaches the block() at the end and the behaviour sleeps.
               msg = myAgent.receive(template);
               if (msg == null) break;
               String info = msg.getContent();
               contrat = extractContract(info);
               int val = evaluation(contrat);
               // No offer is made when the estimate is below the seller's reserve; the behaviour
               // stays in state 0.
               if (val < prixMin) break;

               // The offer is the reserve plus 1 to 5.
               offre = prixMin + 1 + outer.rnd.nextInt(5);
               System.out.println("  ... Vente privee: " + prixMin + ",  offer: " + offre);
               state++;
               // core de l'Agent ne peut pas lire 2 CFP a la fois!
               myAgent.addBehaviour(new BuyerBehaviour(outer, myAgent));
               cID = msg.getConversationId();
               template = MessageTemplate.MatchConversationId(cID);
               reply = msg.createReply();
               reply.setPerformative(ACLMessage.PROPOSE);
               // Engage la reponse
               contractPart = info.substring(0, info.lastIndexOf(','));
               mess = myAgent.getLocalName() + "," + contractPart + "," + offre + "," + (outer.heure + 10);
               int sign = Crypto.getSignature(mess, outer.keys.getPrivateKey());
               reply.setContent(mess + "/" + sign);
               outer.send(reply);
               // The return skips the block() at the end, so only this timed block applies.
               block(2000);   // attente d'une reponse max 2 sec
               return;
            case 1:      // Buyer - Etat 2: prise de nouvelles / decision
               // Reads only messages of this conversation.
               msg = myAgent.receive(template);
               if (msg == null) break;
               System.out.println("     - " + outer.getPerformative(msg) + ": " + msg.getContent());
               String[] cargs;
               int path = msg.getPerformative();
               // REJECT_PROPOSAL: c'est le Vendeur qui refuse
               if (path == ACLMessage.REJECT_PROPOSAL) {
                  finished = true;
                  return;
                  // Contrat trop cher pour controleur
               } else if (path == ACLMessage.FAILURE && msg.getSender().equals(outer.control)) {
                  finished = true;
                  return;
                  // Du controleur qui me dit ACCEPTE
               } else if (path == ACLMessage.CONFIRM && msg.getSender().equals(outer.control)) {
                  cargs = msg.getContent().split(",");
                  contrat.value = Integer.parseInt(cargs[1]);
                  outer.money = Integer.parseInt(cargs[2]);
                  // The bought contract joins contracts but not load; pickMove loads it when the
                  // agent reaches its source.
                  outer.contracts.add(contrat);
                  // Stats
                  outer.bought2++;      // ie. pas ctl
                  outer.sum2 += offre;
                  finished = true;
               }
               // Other messages, such as the seller's ACCEPT_PROPOSAL, are only printed, and the
               // behaviour keeps waiting for the controller.
               break;
            default:
               break;
         }
         block();
      }

      /**
       * Reads seller, id, source, destination and reserve from fields 0 to 6; on a parse error it
       * traces and returns null. contrat.value is set later from the controller's CONFIRM.
       */
      Contrat extractContract(String s) {
         // l3,1,1,14,10,1
         Contrat contract = null;
         String[] cargs = s.split(",");
         SellerLocID = cargs[0];
         try {
            int id = Integer.parseInt(cargs[1]);
            int x = Integer.parseInt(cargs[2]);
            int y = Integer.parseInt(cargs[3]);
            int dx = Integer.parseInt(cargs[4]);
            int dy = Integer.parseInt(cargs[5]);
            prixMin = Integer.parseInt(cargs[6]);
            contract = new Contrat(id, 0, 0, new Point(x, y), new Point(dx, dy));
         } catch (Exception e) {
            outer.trace("Probleme Conversion dans ExtractContract");
         }
         return contract;
      }

      // Prend ou non un contrat acheté ailleurs.
      int evaluation(Contrat c) {
         // Les contrats de fin de jeu ne valent rien!
         if (outer.heure > outer.NHEURES - 30) return -1;
         // Estimate: 10 minus half the distance to the source, plus 0 to 9. A source 8 away gives
         // 6 to 15. The -1 returned late in the match never reaches a non-negative reserve.
         return 10 - outer.distance(outer.pos, c.pos) / 2 + outer.rnd.nextInt(10);
      }
   }


   /*****************************************************************
    *            autres methodes                                    *
    ******************************************************************/

   /////// Cases environnantes:
   // 0 1 2      -1 case vide
   // 7   3      50 autre agent, 100 mur
   // 6 5 4      sinon valeur lue apres 'C'

   int[] cases = new int[8];

   // Mise a jour de sa position et des cases (old tech)
   void majEtat(String s) {
      //hab,13,1,1,-1,100,100,-1,100
      String[] carg = s.split(",");
      // Fields: 1 is the hour, 2 and 3 the position, and 4 to 11 the eight neighbour cells in
      // direction order. pos is updated in place, so the Point object stays the same.
      trace("!!!" + s);
      heure = Integer.parseInt(carg[1]);
      int x = Integer.parseInt(carg[2]);
      int y = Integer.parseInt(carg[3]);
      pos.setLocation(x, y);
      for (int i = 0; i < 8; i++)
         cases[i] = analyse(carg[4 + i]);
   }

   /**
    * ' ' is a free cell (-1). 'C' parses the text from the third character, so a two-character
    * prefix is assumed. 'A' is another agent (50), and anything else is a wall (100).
    */
   int analyse(String s) {
      char c = s.charAt(0);
      if (c == ' ') return -1;
      if (c == 'C') return Integer.parseInt(s.substring(2));
      if (c == 'A') return 50;        // bloc avant... les autres agents
      else return 100;              // mur
   }

   // Affiche les stats
   void outStats() {
      println("\n - - -  STATS  - - -\n");
      prt1("From    CTL", bought1, sum1);
      prt1("From Others", bought2, sum2);
      prt1("       Sold", sold, sum3);
      prt1("  Delivered", delivered, sum4);
      println("");
   }

   /**
    * A count of zero prints 0 instead of dividing; n=4 with a total of 30 prints 7.5.
    */
   void prt1(String s, int n, int val) {
      double m = n == 0 ? 0 : 1.0 * val / n;
      System.out.println(s + ": n=" + n + ",  $=" + m);
   }


   // Prend l'un des contrats a proposer, ou meme aucun (null)
   // Choix de celui qqu nous fait le plus parcourir.
   Contrat toSell() {
      // Nothing is offered unless at least three contracts are not yet carried (size >= load + 3).
      // Among the uncarried contracts it picks the one with the longest route: the distance to its
      // source, plus, when carrying, the distance from there to the nearest carried delivery
      // point. From (5,5), with the nearest delivery at (1,1), a source at (9,9) scores 4 + 8 =
      // 12.
      int max = -1;
      Contrat best = null;
      int ucount = load.size();
      if (contracts.size() < ucount + 3) return null;
      // Point de livraison le plus proche
      Point del = null;
      // Starting at 100 ignores delivery points 100 or more away; del stays null when nothing is
      // carried.
      int mind = 100;
      for (Iterator iter = load.iterator(); iter.hasNext(); ) {
         Contrat lc = (Contrat) iter.next();
         int d = distance(pos, lc.dest);
         if (d < mind) {
            del = lc.dest;
            mind = d;
         }
      }
      System.out.println("xxx Del pt: " + (del == null ? "null" : p2s(del)));

      for (Iterator iter = contracts.iterator(); iter.hasNext(); ) {
         Contrat c = (Contrat) iter.next();
         if (load.contains(c)) {
            continue;
         }
         int path = ucount == 0 ? distance(pos, c.pos) :
                 distance(pos, c.pos) + distance(c.pos, del);
         if (path > max) {
            max = path;
            best = c;
         }
      }
      return best;
   }

   // Contrats optimaux pour l'agent...
   int optInventory() {
      // Target number of held contracts from the hours left: 0 in the last 30, (dt-30)/15 below
      // 200 (dt 120 gives 6), and 10 otherwise.
      int dt = NHEURES - heure;
      // Les 30 derniers places vides a prendre
      if (dt < 30) return 0;
      // 10 le reste
      // si reste < 200
      else if (dt < 200) return (dt - 30) / 15;

      else return 10;
   }

   // Choix de direction, a chaque case: livre ou charge si sur place,
   // puis se dirige vers la meilleure destination
   int pickMove() {
      trace(1, " PickMove: " + contracts.size() + ", " + load.size() + " " + p2s(pos) +
              (dest == null ? " no dest. " : " -> [" + dest.x + "-" + dest.y + "]"));
      // bloque depuis le dernier tour ?
      if (pos.equals(lastPos)) {
         dir = randomDirection();
      } else {
         // arrive au terminus ?
         if (terminus.contains(pos)) {
            String st = "";
            // At a corner LIVRER is sent even when nothing carried is bound for it; each carried
            // contract whose destination is this corner is then removed and its value credited.
            send(newMsg(ACLMessage.REQUEST, "LIVRER", control));
            for (Iterator iter = load.iterator(); iter.hasNext(); ) {
               Contrat ci = (Contrat) iter.next();
               if (ci.dest.equals(pos)) {
                  // The iterator's remove keeps the loop valid while load shrinks.
                  iter.remove();
                  contracts.remove(ci);
                  money += ci.value;
                  st += " " + ci.id + "/" + ci.value;
                  // Stats
                  delivered++;
                  sum4 += ci.value;
               }
            }
            if (st.length() > 0) trace(3, "+++ Livraison:" + st);
            // arrive sur la source d'un contrat ? charger
         } else if (pos.equals(dest)) {
            for (int i = 0; i < contracts.size(); i++) {
               Contrat ci = (Contrat) contracts.get(i);
               if (ci.pos.equals(pos) && !load.contains(ci)) {
                  load.add(ci);
                  trace(3, "+++ Loading " + ci.id);
                  break;
               }
            }
         }
         dest = bestDest();
         // Decidera seulement si il doit bouger...
         dir = (dest == null) ? dir : dirOf(pos, dest);
         // Si la case visee n'est pas vide, contourne par une case voisine vide
         Point np = nextPoint(pos, dir);
         // If the next cell is not the target and is occupied (any value >= 0, free contract cells
         // included), the clockwise neighbour is tried, then the counter-clockwise one; dir 3
         // blocked with cases[4] = -1 gives 4. If both are taken, dir is kept.
         if (dir != 8 && !np.equals(dest) && cases[dir] >= 0)
            if (cases[(dir + 1) % 8] < 0) dir = (dir + 1) % 8;
            else if (cases[(dir + 7) % 8] < 0) dir = (dir + 7) % 8;
      }

      lastPos.setLocation(pos);
      return dir;
   }

   Point bestDest() {
      // While below the target count and MAX_LOAD, the first neighbour reading 0 or this agent's
      // id, in order 0 to 7, wins outright.
      int optInventory = optInventory();
      int contNb = contracts.size();
      int ucount = load.size();
      // Cherche une case voisine a 0 ou a mon id
      if (optInventory > contNb && ucount < MAX_LOAD)
         for (int i = 0; i < 8; i++)
            if (cases[i] == 0 || cases[i] == id) {
               trace(1, "GO->" + i + " = " + cases[i]);
               return nextPoint(pos, i);
            }

      // Aucun contrat proposee, non deteminee...
      if (contracts.size() == 0) return null;
      // Cherche le contrats les plus proches du dest.
      int mind = 100;
      Point del = null;
      for (Iterator iter = load.iterator(); iter.hasNext(); ) {
         Contrat lc = (Contrat) iter.next();
         int d = distance(pos, lc.dest);
         if (d < mind) {
            del = lc.dest;
            mind = d;
         }
      }
      // Nearest carried delivery point, kept for the detour test after del is overwritten.
      Point LDPt = del;
      // A detour is allowed only when it is shorter than 1.4 times the direct trip (mind * 14 /
      // 10); mind 10 allows a route of up to 13.
      int lim = 14;    // detour de 40% inutile
      // cas niaisement simple ou surcharge
      if (ucount == MAX_LOAD || ucount == contNb)
         return del;

      int mind2 = mind;
      for (Iterator iter = contracts.iterator(); iter.hasNext(); ) {
         Contrat c = (Contrat) iter.next();
         if (load.contains(c)) continue;
         int dist = distance(pos, c.pos);
         // When carrying fewer than two, the nearest uncarried source closer than the nearest
         // delivery is taken; with an empty load mind stays 100, so any source within 99
         // qualifies.
         if (ucount < 2) {
            if (dist < mind && dist < mind2) {
               del = c.pos;
               mind2 = dist;
            }
         } else {
            // When carrying two or more, a source must lie on a route from here through it to the
            // nearest delivery shorter than the detour limit, and be the closest such source.
            if (dist + distance(c.pos, LDPt) < mind * lim / 10 &&
                    dist < mind2) {
               mind2 = dist;
               del = c.pos;
            }
         }
      }
      trace(1, "Best= " + del.x + "-" + del.y + " at " + mind2);
      return del;
   }

   /**
    * A direction is open when its cell is free (-1) or holds this agent's id.
    */
   boolean testDir(int d) {
      return cases[d] == -1 || cases[d] == id;
   }

   /**
    * Draws directions until one is not a wall (100).
    */
   int randomDirection() {
      while (true) {
         int r = rnd.nextInt(8);
         if (cases[r] != 100) return r;
      }
   }


   /////////// Utiles... geometrie
   // Deplacement selon direction, convention ecran: 0->1 haut + vers la gauche
   Point nextPoint(Point p, int dir) {
      // Screen coordinates, with y growing downward: 1 is up, 3 right, 5 down, 7 left. Direction 8
      // or any other value returns the same point.
      int a = p.x, b = p.y;
      switch (dir) {
         case 0:
            a--;
            b--;
            break;
         case 1:
            b--;
            break;
         case 2:
            a++;
            b--;
            break;
         case 3:
            a++;
            break;
         case 4:
            a++;
            b++;
            break;
         case 5:
            b++;
            break;
         case 6:
            a--;
            b++;
            break;
         case 7:
            a--;
            break;
      }
      return new Point(a, b);
   }

   // retourne le x/y du prochain point dans la direction
   static int newX(int x, int dir) {
      // Same x mapping as nextPoint: 0, 6 and 7 go left; 2, 3 and 4 go right.
      switch (dir) {
         case 0:
         case 6:
         case 7:
            return x - 1;
         case 2:
         case 3:
         case 4:
            return x + 1;
         default:
            return x;
      }
   }

   /**
    * Same y mapping as nextPoint: 0, 1 and 2 go up; 4, 5 and 6 go down.
    */
   static int newY(int y, int dir) {
      switch (dir) {
         case 0:
         case 1:
         case 2:
            return y - 1;
         case 4:
         case 5:
         case 6:
            return y + 1;
         default:
            return y;
      }
   }

   // retourne un entier: plus petit veut dire + vers direction donnee
   static int inDir(Point p1, Point p2, int dir) {
      // dy is flipped so positive means p2 is above p1. Direction 3 returns p1.x - p2.x, so p1
      // (5,5) and p2 (8,5) give -3: the lower the result, the farther p2 lies in that direction.
      int dx = p1.x - p2.x;
      int dy = p2.y - p1.y;
      switch (dir) {
         case 0:
            return dy - dx;
         case 1:
            return dy;
         case 2:
            return dx + dy;
         case 3:
            return dx;
         case 4:
            return dx - dy;
         case 5:
            return -dy;
         case 6:
            return -dx - dy;
         case 7:
            return -dx;
         default:
            return 0;
      }
   }

   // Distance infinie entre point
   int distance(Point p1, Point p2) {
      // Chebyshev distance, where a diagonal step counts as one, matching eight-way moves; (1,1)
      // to (10,4) is 9.
      return Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
   }

   // Direction (0-7, 8 si sur place) de p1 vers p2
   int dirOf(Point p1, Point p2) {
      // dy is flipped so positive means up. Each quadrant splits into three sectors at a 2:1
      // slope: from (5,5), (8,4) gives dx 3, dy 1 and returns 3 (right), while (8,2) gives dx 3,
      // dy 3 and returns 2 (up-right).
      int dx = p2.x - p1.x;
      int dy = p1.y - p2.y;
      if (dx == 0) {
         if (dy > 0) return 1;
         else if (dy < 0) return 5;
         else return 8;
      }
      // dx 1/3 sur 2/3 dy
      if (dx > 0) {
         if (dy > 0) {
            if (2 * dx <= dy) return 1;
            if (dx <= 2 * dy) return 2;
            return 3;
         } else {
            if (-2 * dy <= dx) return 3;
            if (-dy <= 2 * dx) return 4;
            return 5;
         }
      } else {
         if (dy < 0) {
            if (dy <= 2 * dx) return 5;
            if (2 * dy <= dx) return 6;
            return 7;
         }
         if (dx <= -2 * dy) return 7;
         if (2 * dx <= -dy) return 0;
         return 1;
      }
   }

   String p2s(Point p) {
      return "[" + p.x + "," + p.y + "]";
   }

}

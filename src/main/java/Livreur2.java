/*
 * Runs a JADE delivery agent that registers under the LIVREUR service, looks up the controller,
 * and then runs several behaviours side by side on the agent's own thread. HandleCtlMsg takes the
 * controller's ID, STATE, STOP and FIN messages, and answers each STATE with a MOVE request
 * computed by pickMove. Purchasing bids on contract-net CFPs, and HandlePickUps receives contracts
 * handed over at pickup. A chain of BuyerBehaviour instances answers private sale CFPs from peers,
 * and SellerBehaviour auctions one owned contract at a time to them, with signed offers confirmed
 * by the controller. All these behaviours read and change the same fields: contracts, load, money,
 * heure, dest and negotiating.
 */
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.SimpleBehaviour;
import jade.domain.DFService;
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

/**
 * The fields below are shared by every inner behaviour through its livreur reference, so a change
 * made in one behaviour is seen by the next action of the others.
 */
public class Livreur2  extends JVAgent implements Constants6802 {
    /**
     * The controller's AID, used as the receiver for LIVRER and for sale acceptances; HandleCtlMsg
     * builds its sender template from it in its constructor, so it must be set before that
     * behaviour is created.
     */
    AID control;
    DFAgentDescription dfd;
    ServiceDescription sd;

    int id = 0;
    /**
     * pos is changed in place by majEtat; lastPos keeps the position seen at the previous pickMove
     * and starts at (-1,-1), so the first call can never look blocked.
     */
    Point pos = new Point(0,0);
    Point lastPos=new Point(-1,-1);
    /**
     * Current target chosen by bestDest; null when there is no contract to fetch or deliver.
     */
    Point dest;

    /**
     * Defaults only; the controller's ID message overwrites both.
     */
    int NJOURS = 7;
    int NHEURES = 600;

    int etat = 0;

    /**
     * Directions 0..7 follow the neighbour numbering drawn in majEtat; 8 is what dirOf returns
     * when already on the target, and is also the starting value.
     */
    int dir = 8;

    int jour = 0;
    /**
     * Current hour taken from each STATE message; it drives the sale timing, the bid cap in
     * Purchasing and the cut-off in evaluation.
     */
    int heure = 0;
    int money = SEED_MONEY;

    /**
     * contracts holds every owned contract, loaded or not, and load holds the ones being carried;
     * each path that adds to load also adds to contracts, and delivery and sale remove from both.
     */
    ArrayList contracts = new ArrayList();
    ArrayList load = new ArrayList();
    /**
     * The four corners where deliveries happen; Point equality is by coordinates, so contains(pos)
     * works on a fresh or mutated Point.
     */
    HashSet terminus=new HashSet();

    /**
     * Contract being auctioned right now; while it is non-null no new SellerBehaviour is started,
     * and SellerBehaviour.onEnd sets it back to null.
     */
    Contrat negotiating = null;
    /**
     * Earliest hour at which the next auction may be tried.
     */
    int nextNego = 10;

    @SuppressWarnings("unchecked")
    protected void setup() {
        // The service is registered first, and control is fetched before HandleCtlMsg is built,
        // because that behaviour's template captures control at construction.
        sd = new ServiceDescription();
        sd.setType( LIVREUR );
        sd.setName( "Speedy" );
        sd.setOwnership("Prof");
        register(sd);

        control = getService(CONTROLEUR);
        if(control == null)
            System.out.println("Controleur est ABSENT... Demarrer Controleur avant les agents: \n" );

        // Corner coordinates run from 1 to XY_LIM, so the grid is taken as 1-based here.
        terminus.add(new Point(1,1));
        terminus.add(new Point(1,XY_LIM));
        terminus.add(new Point(XY_LIM,1));
        terminus.add(new Point(XY_LIM,XY_LIM));

        addBehaviour(new HandleCtlMsg(this,this));
        addBehaviour(new HandlePickUps(this,this));
        addBehaviour(new BuyerBehaviour(this,this));
        // Only CFPs tagged with the standard contract-net protocol reach Purchasing; private sales
        // use PROTOCOLE and are taken by BuyerBehaviour.
        MessageTemplate template =
            MessageTemplate.and(
                MessageTemplate.MatchProtocol("fipa-contract-net"),
                MessageTemplate.MatchPerformative(ACLMessage.CFP) );
        addBehaviour(new Purchasing(this, this, template));

        niveau_trace = 0;
    }

    String getID() {
        return "Livreur " + getLocalName();
    }


    /**
     * Resets the per-round state after STOP while keeping id, pos, NJOURS, NHEURES and the
     * corners; nextNego is drawn from 0..29 so agents do not all start selling at the same hour.
     */
    void init() {
        trace("Initialisation...");
        heure = 0;
        etat = 0;
        dest = null;
        dir = rnd.nextInt(8);
        money = SEED_MONEY;
        contracts = new ArrayList();
        load = new ArrayList();
        negotiating = null;
        nextNego = rnd.nextInt(30);
    }

    /**
     * Reads controller INFORMs and dispatches on the text before '=' in the content; other keys
     * are ignored.
     */
    static class HandleCtlMsg extends CyclicBehaviour {
        MessageTemplate InfoFromCtl;
        private final Livreur2 livreur;

        HandleCtlMsg(Livreur2 livreur, Agent a) {
            super(a);
            this.livreur = livreur;
            InfoFromCtl =
            MessageTemplate.and(
            MessageTemplate.MatchPerformative(ACLMessage.INFORM),
            MessageTemplate.MatchSender(livreur.control ));
        }

        public final void action() {
            //   On cherche si la réponse est arrivée
            ACLMessage msg=myAgent.receive(InfoFromCtl);
            if (msg != null) {
                String str = msg.getContent();
                livreur.trace(0, "INFO <-CTL: "+str);
                String[] elems = str.split("=");

                // Content is ID=id,x,y,njours,nheures.
                if(elems[0].equals("ID")) {
                    String[] infos = elems[1].split(",");
                    livreur.id = Integer.parseInt(infos[0]);
                    //              x-----y----njours---nheures
                    livreur.pos = new Point(Integer.parseInt(infos[1]),Integer.parseInt(infos[2]));

                    livreur.NJOURS = Integer.parseInt(infos[3]);
                    livreur.NHEURES = Integer.parseInt(infos[4]);

                }
                else if(elems[0].equals("STATE")) {
                    livreur.majEtat(elems[1]);

                    ACLMessage reply = msg.createReply();
                    reply.setPerformative(ACLMessage.REQUEST);
                    reply.setContent("MOVE="+livreur.pickMove());
                    livreur.send(reply);

                    // A sale starts only if none is running and the hour is due; the next one is
                    // set 5 to 14 hours later, e.g. heure 20 gives nextNego 25..34. When toSell
                    // finds nothing, nextNego is left as is and the test repeats on the next
                    // STATE.
                    if(livreur.negotiating == null && livreur.heure >= livreur.nextNego) {
                        livreur.negotiating = livreur.toSell();
                        if (livreur.negotiating != null ) {
                            livreur.nextNego = livreur.heure+5+livreur.rnd.nextInt(10);
                            livreur.addBehaviour(new SellerBehaviour(livreur, myAgent, livreur.negotiating));
                            livreur.trace(1, "--------- Trying to sell: "+livreur.negotiating);
                        }
                    }
                }
                else if(elems[0].equals("STOP")) {
                    livreur.trace(3,msg.getContent() );
                    livreur.trace(3,"------------------------------" );
                    // STOP starts a new round with fresh state, while FIN below ends the agent.
                    livreur.init();
                }
                else if(elems[0].equals("FIN")) {
                    livreur.trace(3,msg.getContent() );
                    livreur.trace(3,"------------------------------" );
                    livreur.doDelete();
                }

            }
            else block();
        }
    }


    /**
     * Answers contract-net CFPs. base_bid adapts over time: each rejection raises it by one, and
     * each won contract lowers it.
     */
    static class Purchasing extends ContractNetResponder {
        int proposal = 0;
        int base_bid=5;
        private final Livreur2 livreur;

        public Purchasing( Livreur2 livreur, Agent a, MessageTemplate mt) {
            super(a, mt);
            this.livreur = livreur;
        }

        protected ACLMessage prepareResponse(ACLMessage cfp)
        throws NotUnderstoodException, RefuseException {

            livreur.trace("** Initial offer: "+cfp.getContent());
            String[] elems = cfp.getContent().split("=");

            // Caps how many contracts are held given the hours left, e.g. NHEURES 600 and heure
            // 500 give 100/20-1 = 4; late in the day the cap drops to 0 or below, so every CFP is
            // refused.
            int max_contrats = (livreur.NHEURES-livreur.heure)/20 - 1;

            if(elems[0].equals("CONTRACT") && livreur.contracts.size() < max_contrats) {
                // The bid is drawn from base_bid..base_bid+4.
                proposal = base_bid + livreur.rnd.nextInt(5);
                livreur.trace("!! "+myAgent.getLocalName() + " bids: " + proposal+", max="+(base_bid+4));

                ACLMessage ret=cfp.createReply();
                ret.setPerformative(ACLMessage.PROPOSE);
                ret.setContent(String.valueOf(proposal));
                return ret;
            }
            else throw new  RefuseException("evaluation-failed");
        }


        /**
         * The accepted message carries the Contrat as a serialized object, and it joins contracts
         * but not load, so it still has to be fetched. pickMove is called only for its effect on
         * dir and lastPos (and on dest when pos differs from lastPos); the direction it returns is
         * not sent.
         */
        protected ACLMessage prepareResultNotification(ACLMessage cfp, ACLMessage cf, ACLMessage accept)
        throws FailureException {
            Contrat c = null;
            try {
                c = (Contrat)accept.getContentObject();
                livreur.contracts.add(c);
                livreur.pickMove();

                // After a win the base drops to 60% and is then pulled toward half the contract
                // value; e.g. base_bid 10 and value 12 give max_bid 4 and base 6, then (4+6)/2 =
                // 5.
                int max_bid = c.value/2 - 2;
                base_bid = 6*base_bid/10;
                if(max_bid<base_bid) base_bid = (max_bid+base_bid)/2;

                System.out.println("-- "+livreur.getLocalName()+" $"+proposal+" <- "+c);
            }
            catch (Exception e) {
                System.out.println( "=== Problem CN Purchase");
                e.printStackTrace();
            }
            // Returning null means the responder sends no result message of its own.
            return null;
        }

        protected void handleRejectProposal(ACLMessage cfp, ACLMessage cf, ACLMessage reject) {
            base_bid++;
        }
    }


    /**
     * Receives contracts handed over at pickup; they go into both contracts and load, because they
     * are already carried.
     */
    static class HandlePickUps extends CyclicBehaviour {

        MessageTemplate mt;
        private final Livreur2 livreur;

        HandlePickUps(Livreur2 livreur, Agent a) {
            super(a);
            this.livreur = livreur;
            mt =  MessageTemplate.and(
                MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL),
                MessageTemplate.MatchProtocol(PICKUP)
            );
        }

        public final void action() {
            //   On cherche si un contrat  est arrive
            ACLMessage msg = myAgent.receive(mt);

            if (msg != null) {
                try {
                    Contrat c = (Contrat) msg.getContentObject();
                    livreur.contracts.add(c);
                    livreur.load.add(c);
                    System.out.println(" --- Pickup:"+c);
                }
                catch (Exception e) {
                    livreur.trace("=== Problem receiving Contract");
                    e.printStackTrace();
                }

            }
            else block();
        }
    }


    /**
     * A state machine that auctions one contract. State 0 sends a CFP to every other livreur.
     * State 1 gathers valid offers until the deadline passes or every client has answered. The
     * code after the switch then accepts the best offer (with the controller added as a receiver)
     * and rejects the rest, and state 3 waits for the controller's CONFIRM or FAILURE.
     */
    static class SellerBehaviour extends SimpleBehaviour {
        private int state;
        private  boolean finished;
        private MessageTemplate template;
        private long dt;
        private long wakeupTime;

        Contrat contract;
        String contractString;

        Map clientKeys;
        Set clients;
        Set replies;

        int reserve;
        String cID;
        ACLMessage msg;
        ACLMessage reply;

        Proposal prop;
        private final Livreur2 livreur;

        SellerBehaviour(Livreur2 livreur, Agent a, Contrat contract) {
            super(a);
            this.livreur = livreur;
            state = 0;
            finished=false;

            // The 2-second deadline counts from construction, not from when the CFP is sent.
            wakeupTime = System.currentTimeMillis()+2000;

            clientKeys = new HashMap();
            replies = new HashSet();

            this.contract = contract;
            // searchPlayers fills clientKeys, so that map must exist before this call.
            clients = searchPlayers(a);

            // Reserve price grows with trip length, e.g. pos (2,3) and dest (10,5) give distance
            // 8, so the reserve is 4+8/3 = 6.
            reserve = 4+livreur.distance(contract.pos, contract.dest)/3;
        }

        public boolean done() {
            return finished;
        }

        public void action() {
            switch (state) {
            case 0: {
                msg = createMessage();
                livreur.send(msg);
                state++;
                // Waits up to the time left before the deadline, or until a message comes.
                block(wakeupTime-System.currentTimeMillis());
                return;
            }
            case 1: {
                msg = myAgent.receive(template);
                if (msg != null) {
                    livreur.trace(1, "  Offer: "+msg.getContent());
                }
                if (msg != null) {
                    // Offers that fail validProposal are dropped and do not count toward the
                    // number of replies.
                    prop = validProposal(msg);
                    if(prop != null) replies.add(prop);
                }

                dt = wakeupTime - System.currentTimeMillis();
                // break leaves the switch and falls into the winner selection below; state is
                // still 1 then, but the code after the switch either ends the behaviour or moves
                // it to state 3.
                if(dt < 0 || replies.size() >= clients.size()) {
                    break;   // Go to state=2
                }
                block(dt);
                return;
            }
            case 2:
                break;
            // template now also requires CONFIRM or FAILURE within this conversation; the second
            // comma field of a CONFIRM is the new money balance.
            case 3: {
                // Wait for the controller's answer about the sale
                msg = livreur.receive(template);
                if(msg == null) {
                    block();
                    return;
                }
                String cont = msg.getContent();
                if(msg.getPerformative() == ACLMessage.CONFIRM) {
                    livreur.trace(1, "   Sale = "+livreur.getPerformative(msg)+":"+cont);
                    livreur.money = Integer.parseInt(cont.split(",")[1]);
                    livreur.contracts.remove(contract);
                    livreur.load.remove(contract);
                }
                else livreur.trace("Rejected Sale: "+cont);
                // The behaviour ends on either answer, and onEnd then frees negotiating.
                finished = true;
                block();
                return;
            }
            default:
                block();
                return;
            }

            // With no valid offers the behaviour ends without sending any rejection.
            if (replies.isEmpty()) {
                finished = true;
                return ;  // Go to onEnd
            }

            Proposal acheteur = pickWinner(replies);
            livreur.trace(1, "     Winner: "+acheteur);

            if(acheteur != null) {
                reply = acheteur.msg.createReply();
                String cont = acheteur.msg.getContent();
                // sg is the buyer's offer text without its signature. The reply keeps the buyer's
                // full content and appends the seller's signature over the same text; it goes to
                // the buyer through createReply and also to the controller.
                String sg = cont.substring(0, cont.lastIndexOf('/'));

                reply.setContent( cont+","+Crypto.getSignature(sg, livreur.keys.getPrivateKey() ) );

                reply.setPerformative(ACLMessage.ACCEPT_PROPOSAL);
                reply.addReceiver(livreur.control);

                livreur.send(reply);
            }

            // One REJECT_PROPOSAL goes to all losers. Its receivers are cleared and then rebuilt
            // from each non-winning sender, and its content is the winning price, or the reserve
            // when there is no winner.
            reply = null;
            for(Iterator ig=replies.iterator(); ig.hasNext();) {
                Proposal proposal = (Proposal)ig.next();
                if(reply == null) {
                    reply = proposal.msg.createReply();
                    reply.clearAllReceiver();
                    reply.setPerformative(ACLMessage.REJECT_PROPOSAL);
                    reply.setContent( ""+(acheteur==null?reserve:acheteur.prix) );
                }
                if(proposal == acheteur) continue;
                reply.addReceiver(proposal.msg.getSender());
            }
            if(reply != null)  livreur.send(reply);

            // Narrows the existing conversation template, so state 3 only sees the controller's
            // verdict for this sale.
            if(acheteur != null) {
                state = 3;
                template =
                    MessageTemplate.and(template,
                        MessageTemplate.or(
                            MessageTemplate.MatchPerformative(ACLMessage.CONFIRM),
                            MessageTemplate.MatchPerformative(ACLMessage.FAILURE) ));
            }
            else finished = true;
            block();
        }

        /**
         * Clearing negotiating lets HandleCtlMsg start the next sale on a later STATE.
         */
        public int onEnd() {
            livreur.negotiating = null;
            return 0;
        }

        ACLMessage createMessage() {
            // newMsg supplies the conversation id, and replies are matched on it from then on.
            ACLMessage msg = livreur.newMsg(ACLMessage.CFP, "");
            cID = msg.getConversationId();
            template = MessageTemplate.MatchConversationId(cID);

            msg.setProtocol(PROTOCOLE);
            msg.setLanguage("String");

            for(Iterator ig = clients.iterator(); ig.hasNext();)
                msg.addReceiver((AID) ig.next());

            Point p = contract.pos;
            Point d = contract.dest;

                //nom,ID,depX,depY,arriveeX,arriveeY,montant
            contractString = myAgent.getLocalName() + ","+ contract.id +","
                +p.x+","+p.y+","+d.x+","+d.y;

            msg.setContent( contractString+","+reserve  );
            return msg;
        }

        /**
         * Finds every agent offering LIVREUR except itself (no result cap), and records each one's
         * key from the name of its service of type publicKey, or an empty string when it has none.
         * On a search error it returns what was collected so far.
         */
        Set searchPlayers(Agent a) {
            Set players = new HashSet();

            SearchConstraints c = new SearchConstraints();
            c.setMaxResults(new Long(-1));
            DFAgentDescription template = new DFAgentDescription();
            ServiceDescription sd = new ServiceDescription();
            sd.setType( LIVREUR );
            template.addServices(sd);

            try {
              DFAgentDescription[] result = DFService.search(a, template,c);
              for (int i=0; i<result.length; ++i) {
                  String key = "";
                  DFAgentDescription dfd = result[i];
                  AID provider = dfd.getName();

                  if (! provider.getLocalName().equals( a.getLocalName() )) {
                    // Look up the public key among its services
                    Iterator it = dfd.getAllServices();
                    while (it.hasNext()) {
                      ServiceDescription sdv = (ServiceDescription) it.next();
                      if (sdv.getType().equals("publicKey")) {
                          key=sdv.getName();
                          break;
                      }
                    }
                    players.add(provider);
                    clientKeys.put(provider.getLocalName(),key);
                  }
             }
            }
            catch(Exception e) {
                e.printStackTrace();
                livreur.trace("Problem searching "+e.getMessage());
            }
            return players;
        }

        /**
         * An offer reads buyer,seller,id,px,py,dx,dy,price,deadline/signature, which matches
         * BuyerBehaviour's signedOffer. The first field must equal the sender's name, fields 7 and
         * 8 must be integers, and the signature must check against the stored key.
         */
        Proposal validProposal(ACLMessage msg) {
            if(msg.getPerformative() != ACLMessage.PROPOSE) {
                livreur.trace("Not PROPOSE");
                return null;
            }
            String name = msg.getSender().getLocalName();
            String elems[] = msg.getContent().split("/");
            String props = elems[0];
            String sig = elems.length > 1 ? elems[1] : "";
            int montant;
            int duree;

            String[] p = props.split(",");
            if(!p[0].equals(name)) {
                livreur.trace(2, "Acheteur doesnt match Sender");
                return null;
            }

            try {
                montant = Integer.parseInt(p[7]);
                duree = Integer.parseInt(p[8]);

                String keyString = (String)clientKeys.get(name);
                // A key without the leading 'K' is only traced, not refused. An empty key makes
                // charAt throw, which is caught, so a peer with no publicKey service never has an
                // offer accepted.
                if(keyString.charAt(0) != 'K') {    // keys are expected to start with 'K'
                    livreur.trace(3, "bad Key: "+keyString);
                }
                if(!Crypto.checkSignature(sig, props, Integer.parseInt(keyString.substring(1, keyString.length()))) ) {
                    livreur.trace(2, "Mauvaise signature");
                    return null;
                }
            } catch(Exception e) {
                    livreur.trace("Probleme 3");
                return null;
            }
            return new Proposal(name, montant, duree, msg);
        }

        /**
         * Keeps the highest price at or above the reserve, and on a tie keeps the first one met in
         * the set's iteration order. E.g. reserve 6 and prices 5, 7, 7: max starts at 5, and the
         * first 7 wins.
         */
        Proposal pickWinner(Set replies) {
            int max = reserve-1;
            Proposal winner = null;
            boolean equality = false;

            for(Iterator ig=replies.iterator(); ig.hasNext();) {
                Proposal curr = (Proposal)ig.next();
                if(curr.prix > max) {
                    max = curr.prix;
                    winner = curr;
                    equality = false;
                }
                else if(curr.prix == max) equality = true;
            }
            // If no offer reached the reserve, max is still reserve-1 and there is no winner.
            if(max < reserve) winner = null;
            return winner;
        }
    }


    /**
     * Listens for private-sale CFPs. After it commits to one offer it adds a fresh BuyerBehaviour,
     * so each instance follows exactly one conversation while a new one keeps listening.
     */
    static class BuyerBehaviour extends SimpleBehaviour {
        private int state;
        private boolean finished;
        private MessageTemplate template;
        Contrat contrat;
        int prixMin;
        String SellerLocID;
        String offerBase;
        String signedOffer;
        String cID;
        ACLMessage msg;
        ACLMessage reply;

        private long dt;
        private long wakeupTime;
        private final Livreur2 livreur;

        BuyerBehaviour(Livreur2 livreur, Agent a) {
            super(a);
            this.livreur = livreur;
            state = 0;
            finished=false;
            template =
            MessageTemplate.and(
            MessageTemplate.MatchPerformative(ACLMessage.CFP),
            MessageTemplate.MatchProtocol(PROTOCOLE) );

            contrat = null;
            prixMin = 0;
            wakeupTime = System.currentTimeMillis()+2000;
        }

        public boolean done() {
            return finished;
        }

        public void action() {
            switch (state) {
            case 0: {
                msg = myAgent.receive(template);
                if(msg == null) {
                    break;
                }

                String str = msg.getContent();
                contrat = extractContract(str);
                // A CFP judged too cheap is consumed without any reply, and the behaviour keeps
                // listening in state 0.
                if(evaluation(contrat) < prixMin) break;

                // The offer is 1 to 5 above the seller's minimum, e.g. prixMin 6 gives 7..11.
                int prix = prixMin + 1 + livreur.rnd.nextInt(5);

                livreur.trace(1, "  ... Vente privee: "+prixMin+",  offer: "+prix);
                state++;

                myAgent.addBehaviour(new BuyerBehaviour(livreur, myAgent));
                cID = msg.getConversationId();
                template = MessageTemplate.MatchConversationId(cID);

                reply = msg.createReply();
                reply.setPerformative(ACLMessage.PROPOSE);

                // Removes the seller's reserve, the last field. The signed text then has nine
                // fields, ending with the price and a deadline 10 hours ahead, which is the layout
                // validProposal reads.
                offerBase = str.substring(0, str.lastIndexOf(','));
                signedOffer = myAgent.getLocalName() + "," + offerBase + "," + prix + "," + (livreur.heure+10);
                int sign = Crypto.getSignature(signedOffer, livreur.keys.getPrivateKey() );
                reply.setContent( signedOffer + "/" + sign );

                livreur.send(reply);

                // Waits up to 2 seconds or until the next message, then checks state 1.
                block(2000);
                return ;
            }
            case 1: {
                msg = myAgent.receive(template);
                if(msg == null) break;

                livreur.trace(1, "     - "+livreur.getPerformative(msg)+": "+msg.getContent());

                int info = msg.getPerformative();
                // A rejection from anyone ends the behaviour, but FAILURE and CONFIRM count only
                // when they come from the controller.
                if(info == ACLMessage.REJECT_PROPOSAL) { finished = true; return; }

                if(info == ACLMessage.FAILURE && msg.getSender().equals(livreur.control)) {
                    finished = true;
                    return;
                }

                if(info == ACLMessage.CONFIRM && msg.getSender().equals(livreur.control)) {
                    // The CONFIRM fields are: field 1 is the contract's value and field 2 the new
                    // balance. The contract joins contracts but not load, so it still has to be
                    // fetched at its pickup point.
                    String[] elems = msg.getContent().split(",");
                    contrat.value = Integer.parseInt(elems[1]);
                    livreur.money = Integer.parseInt(elems[2]);
                    livreur.contracts.add(contrat);

                    finished = true;
                }
                // Other messages in this conversation are ignored, and the behaviour keeps
                // waiting.
                break;
            }
            }
            block();
        }

        /**
         * Sets SellerLocID and prixMin as side effects, and returns null when any numeric field
         * fails to parse.
         */
        Contrat extractContract(String str) {
            Contrat c = null;
            String[] elems = str.split(",");

            //1er champ: ID du vendeur qui envoie le msg

            SellerLocID = elems[0];

            //ensuite: ID du contrat, depart x,y, arrivee x,y, prix minimum

            try {
                int id = Integer.parseInt(elems[1]);
                int xp = Integer.parseInt(elems[2]);
                int yp = Integer.parseInt(elems[3]);
                int xd = Integer.parseInt(elems[4]);
                int yd = Integer.parseInt(elems[5]);
                prixMin = Integer.parseInt(elems[6]);

                c = new Contrat(id, 0, 0, new Point(xp, yp), new Point(xd, yd));
            } catch(Exception e) {
                livreur.trace("Probleme Conversion dans ExtractContract");
            }
            return c;
        }

        int evaluation(Contrat c) {
            // In the last 30 hours it returns -1, which is below any minimum price of 0 or more.
            if(livreur.heure > livreur.NHEURES - 30) return -1;
            // Scores 10 minus a random number in 0..distance to the pickup, e.g. distance 4 gives
            // 6..10, so far pickups often score low.
            return 10 - livreur.rnd.nextInt(1+livreur.distance(livreur.pos, c.pos));
        }
    }

// --------------------------------------------------------

    int[] cases = new int[8];

    void majEtat(String msg) {
        // champs: 1 = heure, 2,3 = position x,y, 4..11 = les 8 cases voisines
        String[] infos = msg.split(",");
        trace("!!!"+msg);
        // Index 0 of the split is skipped; heure and the position come from fields 1 to 3, and
        // setLocation changes the existing pos object.
        heure = Integer.parseInt(infos[1]);
        int x = Integer.parseInt(infos[2]);
        int y = Integer.parseInt(infos[3]);
        pos.setLocation(x,y);

        // Each of the eight neighbour fields is turned into a number by analyse.
        for(int i=0; i<8; i++)
            cases[i] = analyse(infos[4+i]);

        // Numerotation des 8 cases autour de lui:
        //
        //      0   1   2
        //
        //      7       3
        //
        //      6   5   4


    }

    int analyse(String s) {
        // A leading space gives -1, 'C' gives the integer after the first two characters, 'A'
        // gives 50, and anything else gives 100; an empty string would make charAt throw.
        char c = s.charAt(0);
        if(c == ' ') return -1; // out of bounds
        if(c == 'C')
            return Integer.parseInt(s.substring(2));
        if(c == 'A') return 50;
        return 100;
    }


    //------------------------------------------------------------

    Contrat toSell() {
        // Picks the unloaded contract whose pickup is farthest from pos, leaving out the one whose
        // pickup is the current dest; returns null when there is none.
        int max = -1;
        Contrat c = null;
        for(Iterator ig=contracts.iterator(); ig.hasNext();) {
            Contrat cc = (Contrat)ig.next();
            if(!load.contains(cc) && !cc.pos.equals(dest)) {
                int d = distance(pos, cc.pos);
                if(d>max) { max = d; c = cc; }
            }
        }
        return c;
    }

    int pickMove() {
        int d = dir;

        trace(0, " Move: "+contracts.size()+", "+load.size()+(dest==null?" no dest. ":" -> ["+dest.x+"-"+dest.y+"]"));

        // An unchanged position since the last call is taken as being blocked, and a random
        // direction is tried instead of the usual planning.
        if(pos.equals(lastPos)) {
              d = rnd.nextInt(8);
        }
        else {
            dest = bestDest();

            // On a corner, LIVRER is sent whatever the load. Each loaded contract addressed to
            // this corner is then removed from both lists and its value added to money; i only
            // advances when nothing is removed, because remove shifts the later items down.
            if(terminus.contains(pos)) {
                // on livre
                send(newMsg(ACLMessage.REQUEST, "LIVRER", control));
                for(int i=0; i<load.size(); ) {
                    Contrat ct = (Contrat)load.get(i);
                    if(ct.dest.equals(pos)) {
                        load.remove(i);
                        contracts.remove(ct);
                        money += ct.value;
                    }
                    else i++;
                }
                dest = bestDest();
            }
            else if(pos.equals(dest)) {
                //pickup
                for(int i=0; i<contracts.size(); i++) {
                    Contrat ct = (Contrat)contracts.get(i);
                    if(ct.pos.equals(pos) && !load.contains(ct)) { load.add(ct); break; }
                }
                dest = bestDest();
            }

            // With no target the previous direction is kept; on the target itself dirOf gives 8.
            d = dest==null?dir:dirOf(pos,dest);
        }

        // Copies the coordinates rather than the reference, so later updates to pos in majEtat do
        // not change lastPos.
        lastPos.setLocation(pos);
        dir = d;
        trace(0, "   dir: "+dir);
        return d;
    }

    //-------------
    /*
      Closest target: the destination of a loaded contract or the pickup point of another one.
      Sets etat to DELIVER, FETCH or WANDER (none); with a full load (MAX_LOAD) only deliveries count.
     */
    Point bestDest() {
        Point d = null;
        int dist = Integer.MAX_VALUE;

        etat = WANDER;
        // With MAX_LOAD contracts aboard only deliveries are considered; otherwise every contract
        // is, loaded ones through their destination and the rest through their pickup point.
        ArrayList coll = load.size() == MAX_LOAD ? load : contracts;
        for(Iterator ig=coll.iterator(); ig.hasNext();) {
            Contrat ct = (Contrat)ig.next();
            Point p = load.contains(ct) ? ct.dest : ct.pos;
            int dd = distance(pos, p);
            // The strict comparison keeps the first contract met when two are at the same
            // distance.
            if(dd < dist) {
                dist = dd; d = p;
                etat = (load.contains(ct) ? DELIVER : FETCH);
            }
        }
        return d;
    }


    // Point of the next step, direction from the current
    Point nextPoint(Point p, int dir) {
        // Steps follow the numbering 0..7 clockwise from top-left, with y decreasing upward; e.g.
        // (5,5) with dir 2 gives (6,4). Any other dir, such as 8, returns the same point.
        int x = p.x;
        int y = p.y;
        int xp = x;
        int yp = y;

        switch(dir) {
        case 0 : xp = x-1; yp = y-1; break;
        case 1 : xp = x  ; yp = y-1; break;
        case 2 : xp = x+1; yp = y-1; break;

        case 3 : xp = x+1; yp = y ; break;

        case 4 : xp = x+1; yp = y+1; break;
        case 5 : xp = x  ; yp = y+1; break;
        case 6 : xp = x-1; yp = y+1; break;

        case 7 : xp = x-1; yp = y  ; break;
        }

        return new Point(xp, yp);
    }

    /**
     * The x half of nextPoint: 0, 6 and 7 step left, 2, 3 and 4 step right, and the rest keep x.
     */
    static int newX(int x, int dir) {
        switch(dir) {
        case 0 : case 6 : case 7 : return x-1;
        case 2 : case 3 : case 4 : return x+1;
        default : return x;
        }
    }

    /**
     * The y half of nextPoint: 0, 1 and 2 step up (y-1), 4, 5 and 6 step down, and the rest keep
     * y.
     */
    static int newY(int y, int dir) {
        switch(dir) {
        case 0 : case 1 : case 2 : return y-1;
        case 4 : case 5 : case 6 : return y+1;
        default : return y;
        }
    }

    // Offset between p1 and p2 projected on direction dir
    static int inDir(Point p1, Point p2, int dir) {
        // Example: p1 (5,5) and p2 (3,2) give dx 2 and dy -3, so dir 3 returns 2 and dir 2 returns
        // -1; a dir outside 0..7 returns 0.
        int dx = p1.x-p2.x;
        int dy = p2.y-p1.y;

        switch(dir) {
        case 0 : return dy-dx;
        case 1 : return dy;
        case 2 : return dx+dy;

        case 3 : return dx;

        case 4 : return dx-dy;
        case 5 : return -dy;
        case 6 : return -dx-dy;

        case 7 : return -dx;

        }
        return 0;
    }


    // 8 neighbours: a diagonal step counts as one
    int distance(Point p1, Point p2) {
        // Chebyshev distance, e.g. (0,0) to (3,5) is 5, which matches eight-way moves where a
        // diagonal costs one step.
        return Math.max(Math.abs(p1.x-p2.x),Math.abs(p1.y-p2.y));
    }

    int dirOf(Point pos, Point end) {
        // dy is flipped so that a positive value means the target lies upward. Sectors split at
        // 2:1 slopes: from (5,5), (6,1) gives 1, (7,3) gives 2, (8,4) gives 3, (3,7) gives 6 and
        // (3,3) gives 0.
        int dx = end.x - pos.x;
        int dy = pos.y - end.y;

        if(dx == 0)  {
            if(dy > 0) return 1;
            if(dy < 0) return 5;
            return 8;
        }
        if(dx > 0) {
            if(dy > 0) {
                if(2*dx <= dy) return 1;
                if(dx <= 2*dy) return 2;
                return 3;
            }
            if(-2*dy <= dx) return 3;
            if(-dy <= 2*dx) return 4;
            return 5;
        }
        if(dy < 0) {
            if(dy <= 2*dx) return 5;
            if(2*dy <= dx) return 6;
            return 7;
        }
        if(dx <= -(2*dy)) return 7;
        if(2*dx <= -dy) return 0;
        return 1;
    }

}

/*
 * Holds a bid's id, prix, dateExp and message; toString prints them as id: $prix at dateExp.
 */
import jade.lang.acl.ACLMessage;

class Proposal {
	String id;
	int prix;
	int dateExp;
	ACLMessage msg;
	
	public Proposal(String id, int prix, int d, ACLMessage msg){
		this.id = id;
		this.prix = prix;
		this.dateExp = d;
		this.msg = msg;
	}
	
	public String toString(){
		return id+": $"+prix+" at "+dateExp;
	}
	
}

/*
 * A serializable delivery contract holding an id, a value, an owner index, and pickup and
 * destination points. Being Serializable lets it travel as object content through newMsg(int,
 * Object, AID). equals and hashCode use only id, so two contracts with the same id but different
 * values count as one in sets and maps.
 */
import java.awt.Point;
import java.io.Serializable;

public class Contrat implements Serializable {
	int id; 
	int value; 
	Point pos, dest; 
	int owner;
  
	public Contrat(int id, int owner, int value, Point pos, Point dest) {
		 this.id = id; 
		 this.owner = owner; 
		 this.value = value; 
		 this.pos = pos;
		 this.dest = dest;
	}
  
	public String toString() { 
		 return "Contrat"+id+": $"+value; 
	}

	public boolean equals(Object o) { 
		 return (o instanceof Contrat && id == ((Contrat)o).id); 
	}

	public int hashCode() {
		return id; 
	}

}

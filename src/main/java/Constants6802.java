/*
 * Names and numbers shared by every agent that implements this interface. It holds the service
 * type names looked up in the directory, the negotiation protocol name, simulation limits, GUI
 * event codes, delivery states and a colour palette.
 */
import java.awt.Color;

public interface Constants6802 {
	String LIVREUR   		= "Livreur";
	String CONTROLEUR		= "Controleur";
	String AFFICHEUR		= "Afficheur";
	String PROTOCOLE		= "NEGO_6802_H04";
	String PICKUP			= "Pickup";

	int NJOURS   = 3;
	int NHEURES  = 300;
	int SEED_MONEY = 20;
	int XY_LIM = 20;
	int MAX_LOAD = 3;
	
	/**
	 * GUI event type codes, matched against GuiEvent.getType(), as in JVGuiAgent.onGuiEvent.
	 */
	int START    = 10;
	int QUIT     = 11;
	int TRACE    = 12;
	int VITESSE  = 13;
	
	int WANDER  = 20;
	int FETCH   = 21;
	int DELIVER = 22;
	
	Color[] color = {
		Color.magenta, Color.green, Color.red, Color.orange, Color.cyan, Color.blue,
		Color.yellow, new Color(0xff99), new Color(0x9999ff), new Color(0x666600),
		new Color(0xffcccc), new Color(255, 0, 255)
	};

}

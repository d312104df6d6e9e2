import jade.gui.GuiEvent;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

// Fenetre de l'Afficheur: la grille 20x20 dessinee par myCanvas
class LivraisonGui extends JFrame {
	private Afficheur myAgent;

	public LivraisonGui(Afficheur afficheur) {
		myAgent = afficheur;
		setTitle("Projet 6802 - Afficheur");
		getContentPane().add(new myCanvas(afficheur));

		// a la fermeture de la fenetre, l'agent quitte
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				// Closing the window only posts a QUIT event to the Afficheur. The frame tears
				// nothing down itself.
				myAgent.postGuiEvent( new GuiEvent(LivraisonGui.this, Afficheur.QUIT) );
			}
		});

		// pack sizes the frame to the canvas's preferred size before it becomes visible.
		pack();
		setVisible(true);
	}
} // LivraisonGui

/*
 * Draws the Afficheur's positions string on a square grid. Entries are comma-separated, and each
 * has dash-separated fields: a type letter, an id, one-based x and y, and for type B an extra
 * offset. A gets a full-cell oval in the id's colour, B a half-size oval in a fixed colour shifted
 * by a quarter cell per offset unit, and C a smaller oval inset by 5 pixels.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

// defines the canvas for Afficheur
class myCanvas extends JPanel implements Constants6802 {
Afficheur myAgent;
int  DELTA = 25;		// taille d'une case en pixels (grille 20x20)
public myCanvas(Afficheur a){
	myAgent = a;
	// One extra pixel lets the outline at the far edge show; e.g. an XY_LIM of 20 gives 501
	// pixels.
	int ss = XY_LIM*DELTA+1;
	setPreferredSize(new Dimension(ss,ss));
	}


// ================================
// repaint the panel.
public void paintComponent(Graphics g){
	super.paintComponent(g);
	// An empty string means nothing to draw; split would otherwise yield one empty entry.
	if(myAgent.positions.length() == 0) return;
	String[] samples = myAgent.positions.split(",");

	for(int i = 0; i < samples.length; i++){
		String[] term = samples[i].split("-");
		int id = Integer.parseInt(term[1]);
		int x = Integer.parseInt(term[2]);
		int y = Integer.parseInt(term[3]);

		Color c = id == 0 ? Color.gray : color[(id-1)%color.length];

		int delta = DELTA;
		switch (term[0].charAt(0)) {
			case 'A' : {
				g.setColor(c);
				g.fillOval(coord(x),coord(y),delta,delta);
				g.setColor(Color.black);
				g.drawOval(coord(x),coord(y),delta,delta);
				} break;
			case 'B' : {
				delta = DELTA/2;
				g.setColor(new Color(0xffcc));
				// deplacement progressif
				int newx = coord(x + 0.25*Integer.parseInt(term[4]));
				int newy = coord(y + 0.5) + 2;
				g.fillOval(newx,newy,delta,delta);
				g.setColor(Color.black);
				g.drawOval(newx,newy,delta,delta);
				} break;
			case 'C' : {
				delta=DELTA-10;
				g.setColor(c);
				g.fillOval(coord(x)+5,coord(y)+5,delta,delta);
				g.setColor(Color.black);
				g.drawOval(coord(x)+5,coord(y)+5,delta,delta);
				} break;
			}
		}
	}

// convert a one-based matrix position to a pixel location. (0 -> off the screen)
int coord(double c){
	// Cell 1 maps to pixel 0 and cell 2 to 25; cell 0 maps to -25, outside the panel.
	return (int)((c-1) * DELTA);
	}

}

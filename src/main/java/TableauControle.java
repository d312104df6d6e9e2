/*
 * Builds the controller's window: a message field, speed and trace selectors, an agent table, day
 * and hour fields, a Test checkbox and START/QUIT buttons. Every user action, including closing
 * the window, becomes a GuiEvent posted to the Controleur, which handles it on its own thread. The
 * controller calls back upDate, alertInfo, alertResponse and getVitesse to show progress or read
 * settings. The agent list passed in is the same one given to MyModel, so the table shows it once
 * the model fires a change.
 */
import jade.gui.GuiEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

@SuppressWarnings("unchecked")
class TableauControle extends JFrame implements ActionListener, Constants6802 {
	Object[] vitesses = {"0","1","2","3","4"};
	Object[] traces = {"0","1","2","3"};
	String[] columns = {"#", "ID","Equipe", "$","CFP","Cumul","Points"};

 	/**
 	 * DEPOSIT and WITHDRAWAL are aliases of IN_LINE, so all three share the value 2.
 	 */
 	final static int 	IN_PROCESS = 0,
						WAIT_CONFIRM = 1,
						IN_LINE = 2,
						DEPOSIT = IN_LINE,
						WITHDRAWAL = IN_LINE;

	/**
	 * Set back to IN_PROCESS by resetStatus.
	 */
	private int status = IN_PROCESS;        // tx in process
	private JTextField msg, input, acInfo;	// indication du status
	private JComboBox vitesse;				// choix de la vitesse
	private JComboBox trace;				// choix du niveau de trace
	JCheckBox test;							// test facilité
	private JList acList;
	private JTable playerTable;				// rapport status des agents
	private JButton start, quit;			// form buttons
	private JTextField jourFld;				// affichage du jour
	private JTextField heureFld;			// affichage de l'heure du jour
	MyModel dataModel;						// pour mettre à jour le panel de gauche
	private ArrayList data;
	private Controleur myAgent;

	// Constructeur de Tableau	// [Controleur version 1.1]
	public TableauControle(Controleur controleur, ArrayList v) {

		// initialisations membres
		myAgent = controleur;
		// The same list object is later handed to MyModel; the table reads rows straight from it.
		data = v;             // the user rep data

		// titre de la page
		setTitle("Projet 6802 - Controleur v1.1");

		// global layout
		JPanel p0 = new JPanel();
		p0.setBorder(new EmptyBorder(15, 15, 15, 15));
		p0.setLayout(new BorderLayout(10,10));
		getContentPane().add(p0);         // put it all together

		//=====
		// LEFT pane
		JPanel controlPanel = new JPanel();
		p0.add(controlPanel, BorderLayout.WEST);
		controlPanel.setLayout(new BorderLayout(0,16));

		//======
		// Message du jour
		JPanel msgIn = new JPanel();
		msgIn.setLayout(new BorderLayout(0,0));
		msgIn.add(new JLabel("Message"), BorderLayout.NORTH);
		msgIn.add(msg = new JTextField("Attendre que les agents demarrent",15));
		msg.setEditable(false);
		msg.setBackground(Color.black);
		msg.setForeground(Color.white);
		msg.setFont(new Font("Arial",Font.BOLD,12));
		msg.setHorizontalAlignment(JTextField.CENTER);
		controlPanel.add(msgIn, BorderLayout.NORTH);	// Nord du panel

		//======
		JPanel p14 = new JPanel();
		p14.setLayout(new BorderLayout(5,0));
		JPanel p14a = new JPanel();
		p14a.setLayout(new FlowLayout());
		p14a.add(new JLabel("Vitesse"));
		p14a.add(vitesse = new JComboBox(vitesses));
		// Selected before the listener is attached, so this default does not post a VITESSE event.
		vitesse.setSelectedIndex(1);
		vitesse.addActionListener(this);
		p14a.add(new JLabel("Trace"));
		p14a.add(trace = new JComboBox(traces));
		trace.addActionListener(this);
		p14.add(p14a);

		controlPanel.add(p14, BorderLayout.CENTER);

		// player info
		JPanel p13 = new JPanel();
		p13.setLayout(new BorderLayout(0,0));
		JPanel p13a = new JPanel();
		p13a.setLayout(new BorderLayout(0,3));
		JPanel p13b = new JPanel();
		p13b.setLayout(new BorderLayout(0,0));
		p13b.add(new JLabel("Agents"),BorderLayout.WEST);
		p13a.add(p13b,BorderLayout.NORTH);

		// Create & define rendering of the data table
		dataModel = new MyModel(data, columns);
		playerTable = new JTable(dataModel);
		playerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		playerTable.setPreferredScrollableViewportSize(new Dimension(310, 150) );
		playerTable.setFont(new Font( "Arial", Font.PLAIN, 11 ));
		TableColumn fctColumn = playerTable.getColumnModel().getColumn(0);
		// Column 2 is "Equipe"; it is widened to 150 pixels because it is the widest text column.
		TableColumn nameColumn = playerTable.getColumnModel().getColumn(2);
		fctColumn.setPreferredWidth( 20 );
		nameColumn.setPreferredWidth(150);
		// RenderLabel casts each value to Integer, so column 0 ("#") must hold Integer values.
		fctColumn.setCellRenderer( new RenderLabel() );    // set colour

		// add table to layout & main frame
		p13a.add(new JScrollPane(playerTable), BorderLayout.CENTER);
		p13.add(p13a,BorderLayout.SOUTH);
		controlPanel.add(p13,BorderLayout.SOUTH);       // create the table

		//=====
		// Right pane
		JPanel p15 = new JPanel();
		p0.add(p15, BorderLayout.EAST);
		p15.setLayout(new BorderLayout(0,10));

			//=====
			// Jour et heure
			JPanel afterContract = new JPanel(new GridLayout(5,1) );
			afterContract.add(new JLabel("Jour"));
			afterContract.add(jourFld = new JTextField("1", 3));
			jourFld.setHorizontalAlignment(JTextField.CENTER);
			jourFld.setEditable(false);

			afterContract.add(new JLabel("Heure"));
			afterContract.add(heureFld = new JTextField("0", 3));
			heureFld.setHorizontalAlignment(JTextField.CENTER);
			heureFld.setEditable(false);
            test = new JCheckBox("Test");
            afterContract.add(test);
            
			p15.add(afterContract, BorderLayout.NORTH);

			//=====
			// Boutons
			JPanel p12 = new JPanel();             // hold START/QUIT buttons
			p15.add(p12, BorderLayout.SOUTH);
			p12.setBorder(new EmptyBorder(0,0,40,0));
			p12.setLayout(new GridLayout(3,1,0,5));

			p12.add(start = new JButton("START"));
			start.setToolTipText("Start Competition");
			start.addActionListener(this);

			p12.add(quit = new JButton("QUIT"));
			quit.setToolTipText("Stop agent and exit");
			quit.addActionListener(this);

		// Une methode utile: a la fermeture de l'outil...
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				// Routes the close button through the same QUIT event as the QUIT button, so the
				// agent can shut down as well.
				shutDown();                 // just in case...
			}
		});

		// frame sizing & placement
		setSize( 430, 340 );
		setResizable( false );
		// Places the frame two thirds of the way across the free horizontal space and centres it
		// vertically; e.g. a 1920x1080 screen at origin gives x = 2*(1920-430)/3 = 993 and y =
		// (1080-340)/2 = 370.
		Rectangle r = getGraphicsConfiguration().getBounds();
		setLocation(r.x + (2*(r.width-getWidth()))/3,
					r.y + (r.height-getHeight())/2);
	}

	// =============================================
	// ActionListener Methode; pour les demarrer ou arreter les threads agent
	public void actionPerformed(ActionEvent ev){

		if(ev.getSource() == quit) {
			shutDown();
		} else if (ev.getSource() == start) {
			GuiEvent ge = new GuiEvent(this, START);
			myAgent.postGuiEvent(ge);
		} else if (ev.getSource() == vitesse) {
			GuiEvent ge = new GuiEvent(this, VITESSE);
			// The parameter is the selected item, one of the strings "0" to "4".
			ge.addParameter( vitesse.getSelectedItem() );
			myAgent.postGuiEvent(ge);
		} else if (ev.getSource() == trace) {
			GuiEvent ge = new GuiEvent(this, TRACE);
			ge.addParameter( trace.getSelectedItem() );
			myAgent.postGuiEvent(ge);
		}
	}

	void shutDown(){
		// Only posts QUIT; the agent decides how to stop.
		myAgent.postGuiEvent( new GuiEvent(this, QUIT) );
	}

	void alertInfo(String s){
		// Same as alertResponse, but also sounds the system beep.
		java.awt.Toolkit.getDefaultToolkit().beep();
		msg.setText(s);
	}

	// show a message to the user
	public void alertResponse(String s){
		msg.setText(s);
	}

	/**
	 * Shows day k and hour h in the right-hand fields.
	 */
	void upDate(int k,int h){
		jourFld.setText(""+k);
		heureFld.setText(""+h);
	}

	public void resetStatus(){
		status = IN_PROCESS;
	}

	// ========================
	// Pour ajuster la vitesse
	public String getVitesse() {
		// Cast is valid because every entry in vitesses is a String.
		return (String)vitesse.getSelectedItem();
	}

} // TableauControle

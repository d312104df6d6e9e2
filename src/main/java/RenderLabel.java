/*
 * Renders Integer table cells as centred black text on a background taken from the shared color
 * palette. A value of 0 gets gray, and n gets color[(n-1) mod length], so numbers cycle through
 * the palette.
 */
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

// used to show agent # with the right color.
class RenderLabel extends JLabel implements TableCellRenderer, Constants6802 {
public RenderLabel(){
	setOpaque(true);
	}
public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column){
	int num = ((Integer)value).intValue();
	Color c = num == 0 ? Color.gray : color[(num-1)%color.length];
	setForeground(Color.black);
	setBackground(c);
	setHorizontalAlignment(CENTER);
	setText(value.toString());
	return this;
}
} // RenderLabel

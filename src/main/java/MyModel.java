import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

// defines the data table.
class MyModel extends AbstractTableModel {

	private String[] columns;
	/**
	 * Every element must implement ModelData.
	 */
	private ArrayList data;

	public MyModel(ArrayList v,String[] d){
		columns = d;
		data = v;
	}

	// 1st minimum method
	public int getColumnCount(){
		return columns.length;
	}

	// 2nd minimum method
	public int getRowCount(){
		return data.size();
	}

	public String getColumnName(int c){
		return columns[c];
	}

	// 3rd minimum method
	public Object getValueAt(int r, int c){
		if(data.isEmpty())
			return null;
		return ((ModelData)data.get(r)).get(c);
	}

	// column type taken from the first row
	public Class getColumnClass(int c){
		// Needs at least one row, since getValueAt returns null on an empty list.
		return getValueAt(0,c).getClass();
	}

	// update a cell value
	public void setValueAt(Object val, int r, int c){
		((ModelData)data.get(r)).put(c,val);
		fireTableCellUpdated(r,c);
	}

	// dynamically update the model's data list
	public void setData(ArrayList d){
		// The list is kept by reference, not copied.
		data = d;
		fireTableDataChanged();
	}

	ArrayList getData(){
		return data;
		}

	void changed(int row){
		fireTableRowsUpdated(row,row);
	}
	
} // MyModel

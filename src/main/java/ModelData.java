/**
 * Row contract for MyModel: gets and puts one cell by column index.
 */
public interface ModelData {
	public abstract Object get(int col);
	public void put(int col, Object val);
}

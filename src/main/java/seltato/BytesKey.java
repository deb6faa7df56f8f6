package seltato;

import java.io.Serializable;

/**
 * this class abstracts a byte array and provides additional
 *  comparison, equality and output methods on bytes.
 */
public class BytesKey extends AbstractBytes implements Comparable, Serializable {

	private static final long serialVersionUID = 100005L;

	/**
	 * Default constructor 
	 */
	
	protected BytesKey() {
		super();
	}
	
	/**
	 * Constructor
	 * @param bs the byte bs for which to create a BytesKey
	 */
	public BytesKey(byte[] bs) {
		super(bs);
	}
	
	/** comparator */
	@Override
	public int compareTo(Object o) {
		// Comparison is delegated to AbstractBytes; equal keys compare by byte content there.
		return super.compareTo(o);
	}
}

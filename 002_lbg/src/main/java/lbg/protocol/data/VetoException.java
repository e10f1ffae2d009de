/*
 * Checked exception with only a message; caches throw it when every entry is vetoed.
 */
package lbg.protocol.data;

public class VetoException extends Exception {

	private static final long serialVersionUID = 7635757856588647719L;

	public VetoException(String message) {

		super(message);
	}

}

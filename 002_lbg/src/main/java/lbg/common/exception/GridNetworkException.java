package lbg.common.exception;

/**
 * Signals that a remote node could not be reached: an expected outcome, read as "not alive".
 */
public class GridNetworkException extends GridException {

	private static final long serialVersionUID = -4290567325187530791L;

	public GridNetworkException(String message, Throwable cause) {

		super(message, cause);
	}

}

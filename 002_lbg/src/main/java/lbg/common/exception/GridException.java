package lbg.common.exception;

/**
 * The checked exception of the grid: every failure of its components is reported as one.
 */
public class GridException extends Exception {

	private static final long serialVersionUID = 3520591804112683405L;

	public GridException(String message) {

		super(message);
	}

	public GridException(Throwable cause) {

		super(cause);
	}

	public GridException(String message, Throwable cause) {

		super(message, cause);
	}

}

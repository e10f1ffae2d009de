package lbg.user.service;

import lbg.common.exception.GridException;

/**
 * This interface provides the features that a 
 * user service should have/offer; note that
 * being it has the same structure required by
 * handles, it is not necessary to create a
 * base class shared by services.
 *
 */
public interface UserService extends UserHandle {
	
	/**
	 * Creates a handle to this service, if possible.
	 * @return an UserHandle bound to the service
	 */
	public UserHandle createHandle() throws GridException;
	
}

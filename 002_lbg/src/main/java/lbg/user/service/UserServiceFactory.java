package lbg.user.service;

import lbg.LightweightBarteringGrid;
import lbg.common.exception.GridException;
import lbg.user.UserAgent;

/**
 * This class represents a factory for user Services.
 */
public abstract class UserServiceFactory {
	
	/**
	 * Creates and returns an instance to be used as user service. Its type
	 * depends on the LBG mode,
	 * @param owner_user the owner user of this service
	 * @return the newly created Service
	 */
	public static UserService createUserService(UserAgent owner_user) throws GridException {
		
		switch( LightweightBarteringGrid.getMode() ) {
		
			case LIVE_MODE:
				return new LiveUserService(owner_user);
				
			case SIM_MODE:
				return new SimulatedUserService(owner_user);
				
			default:
				throw new GridException("createUserService(): unsupported mode");
			
		}
		
	}

}

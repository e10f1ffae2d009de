package lbg.protocol.api;

import lbg.common.exception.GridException;
import lbg.protocol.data.GridData;

/**
 * This interface has to be implemented by an application that uses the 
 * framework if it wants to be able to interface with the rest of the 
 * framework. 
 */
public interface GridApplication {
	
	/**
	 * Called to set the parameters of this application. These parameters are
	 * defined by the application itself.
	 * 
	 * @param values the object array containing the application parameters.
	 * @throws GridException if any problem occurs
	 */
	public void setParameters(Object[] values) throws GridException ;
	
	/**
	 * Called to send the application some data for it to be executed by the 
	 * application.
	 * 
	 * @param input the data for the application to be executed on.
	 * @throws GridException if any problem occurs
	 */
	public void setInputData(GridData[] input) throws GridException ;

	/**
	 * Sets any data remote supplier that the application can use to obtain 
	 * data from. 
	 * 
	 * @param address the address of the supplier which the application can
	 * query for data. 
	 * @throws GridException if any problem occurs
	 */
	public void setSupplier(String address) throws GridException ;

	/**
	 * Called to give an application a playpen, an arbitrary database storage
	 * where it can put some data.
	 * 
	 * @param playpen the address of the playpen
	 * @throws GridException if any problem occurs
	 */
	public void setPlaypen(String playpen) throws GridException ;

	/**
	 * Called to get the application's result of its execution.
	 * 
	 * @return the application's result of execution
	 */
	public byte[] getResult();
	
	/**
	 * Called to tell the application to start compute.
	 */
	public void compute();
	
}

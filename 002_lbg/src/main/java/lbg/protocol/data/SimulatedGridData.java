/*
 * Grid data item for simulation mode that carries only an id and a size. Construction fails
 * outside SIM_MODE, storing to a file writes nothing, and the checksum and input stream are null.
 */
package lbg.protocol.data;

import java.io.File;
import java.io.InputStream;

import lbg.LightweightBarteringGrid;
import lbg.VirtualizationLevel;
import lbg.common.exception.GridException;

public class SimulatedGridData extends GridData {

    static final long serialVersionUID = 267051228857778291L;

	public SimulatedGridData(String id, long size) throws GridException {
		super(id, size);
		if (LightweightBarteringGrid.getMode() != VirtualizationLevel.SIM_MODE)
			throw new GridException("SimulatedGridData(): wrong constructor");
	}

	@Override
	public void toFile(File f) {
		// do not download any actual data
	}

	@Override
	public byte[] getChecksum() {
		// Callers get null because no data exists to hash.
		return null;
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

}

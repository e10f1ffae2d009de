/*
 * Orders MetaGridData by decreasing size, with equal sizes falling back to case-insensitive id
 * order; sizes 10 and 5 make compare return -1, putting 10 first.
 */
package lbg.protocol.data;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator class used for comparing MetaGridData objects using their size. 
 */
public class DecreasingSizeMetaGridDataComparator
	implements Comparator<MetaGridData>, Serializable { 

	static final long serialVersionUID = -7808416024130942510l ;
	
	public int compare( MetaGridData mgd1, MetaGridData mgd2) {
		if( mgd1.size < mgd2.size )
			return 1 ;
		else if( mgd1.size > mgd2.size ) 
			return -1 ;
		else
			return mgd1.id.compareToIgnoreCase( mgd2.id ) ;		
	}
	
} ;

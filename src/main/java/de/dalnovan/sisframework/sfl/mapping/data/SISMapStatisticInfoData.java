package de.dalnovan.sisframework.sfl.mapping.data;

/**
 * represents SISMapStatisticData which has an information request
 */
public class SISMapStatisticInfoData extends SISMapStatisticData {
	
	private static final long serialVersionUID = 5853208437850193694L;

	/**
	 * Sets type INFO and adds no fields beyond the base entry.
	 */
	public SISMapStatisticInfoData() {
		super(SISMapStatisticDataType.INFO);
	}

}

package de.dalnovan.sisframework;

import java.util.HashMap;

/**
 * Sensor Manager Status.
 * <p>
 * Use {@link Builer} Builder to create SISSensorManagerSensorsStatus object:
 * <code>
 * 		SISSensorManagerSensorsStatus sensorManagerStatus = 
 * 			new SISSensorManagerSensorsStatus.Builer().
 * 				sensorStatus(SISSensorManagerSensingModality.LOCATION, SISStatus.OK).
 * 				build();
 * </code>
 * @see #getSensorStatus(SISSensorManagerSensingModality)
 * 
 */
public class SISSensorManagerSensorsStatus
{
	/**
	 * At most one status per modality.
	 */
	private HashMap<SISSensorManagerSensingModality,SISStatus> mSensorsState;
	
	/**
	 * Returns the status of the SensingModality.
	 * 
	 * @param sensingModality SensingModality to retrieve state for.
	 * @return Status of the SensingModality.
	 */
	public SISStatus getSensorStatus(SISSensorManagerSensingModality sensingModality)
	{
		// Returns null for a modality that was never given a status.
		return mSensorsState.get(sensingModality);
	}
	
	private SISSensorManagerSensorsStatus(Builer builder)
	{
		// Keeps the builder's own map instance rather than a copy.
		mSensorsState = builder.mSensorsState;
	}
	
	/**
	 * This builder is used to create Sensor Manager Status objects.
	 */
	public static class Builer
	{
		private HashMap<SISSensorManagerSensingModality,SISStatus> mSensorsState;
		
		/**
		 * Constructor.
		 */
		public Builer()
		{
			// Each builder starts with its own empty map.
			mSensorsState = new HashMap<SISSensorManagerSensingModality,SISStatus>();
		}
		
		/**
		 * Sets Status for the SensingModality.
		 * @param sensingModality SensingModality.
		 * @param status Status of the SensingModality.
		 * @return Builder object.
		 */
		public Builer sensorStatus(SISSensorManagerSensingModality sensingModality, SISStatus status)
		{
			// A second call with the same modality replaces the earlier status.
			mSensorsState.put(sensingModality, status);
			return this;
		}
		
		/**
		 * Builds SISSensorManagerSensorsStatus object from the defined data.
		 * @return SISSensorManagerSensorsStatus object.
		 */
		public SISSensorManagerSensorsStatus build()
		{
			return new SISSensorManagerSensorsStatus(this);
		}
	}
}

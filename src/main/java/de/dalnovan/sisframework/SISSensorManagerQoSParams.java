package de.dalnovan.sisframework;

/**
 * Quality Of Service parameters for the Sensor Manager.
 * <p>
 * Use builder to create SISSensorManagerQoSParams object:
 * <code>
 * 		SISSensorManagerQoSParams qosParams = 
 * 			new SISSensorManagerQoSParams.Builder(SISSensorManagerSensingModality.LOCATION, SISSensorManagerBackgroundMode.ENABLED).
 * 				interval(100001l).
 * 				precision(80f).
 * 				minDistance(30f).
 * 				build();
 * </code>
 *  
 */
public class SISSensorManagerQoSParams 
{
	/**
	 * Set once by the private constructor and never changed afterwards. Optional fields stay null
	 * when their builder method was not called.
	 */
	private SISSensorManagerSensingModality mSensingModality;
	private Long mInterval;
	private Float mPrecision;
	private Float mMinDistance;
	private SISSensorManagerBackgroundMode mBackgroundMode;
	
	/**
	 * Getter for sensing modality.
	 * @return Sensing modality.
	 */
	public SISSensorManagerSensingModality getSensingModality()
	{
		return mSensingModality;
	}
	
	/**
	 * Getter for defined interval in ms, or null if not defined. 
	 * @return Interval.
	 */
	public Long getInterval()
	{
		return mInterval;
	}
	
	/**
	 * Getter for defined precision 0-100, or null if not defined.
	 * @return Precision.
	 */
	public Float getPrecision()
	{
		return mPrecision;
	}
	
	/**
	 * Getter for defined minimal distance in meters, or null if not defined.
	 * @return Minimal distance.
	 */
	public Float getMinDistance()
	{
		return mMinDistance;
	}
	
	/**
	 * Getter for defined background mode.
	 * @return Background mode.
	 */
	public SISSensorManagerBackgroundMode getBackgroundMode()
	{
		return mBackgroundMode;
	}
	
	/**
	 * This builder is used to create Sensor Manager QoS Params objects.
	 */
	public static class Builder 
	{
		private SISSensorManagerSensingModality mSensingModality;
		private Long mInterval;
		private Float mPrecision;
		private Float mMinDistance;
		private SISSensorManagerBackgroundMode mBackgroundMode;
		
		/**
		 * Constructor.
		 * @param sensingModality Sensing modality. Mandatory.
		 * @param backgroundMode Background mode. Mandatory.
		 * @throws IllegalArgumentException If sensingModality or backgroundMode is null.
		 */
		public Builder (SISSensorManagerSensingModality sensingModality, SISSensorManagerBackgroundMode backgroundMode)
		{
			// Only the constructor checks for null. The modality has no setter, so it stays
			// non-null in every built object.
			if (sensingModality == null || backgroundMode == null)
			{
				throw new IllegalArgumentException("All arguments are mandatory");
			}
			
			mSensingModality = sensingModality;
			mBackgroundMode = backgroundMode;
		}
		
		/**
		 * Builds SISSensorManagerQoSParams object.
		 * @return QoS Params object.
		 */
		public SISSensorManagerQoSParams build()
		{
			// Copies the builder's current values. They are immutable boxed numbers and enums, so
			// later calls on the same builder never change objects already built.
			return new SISSensorManagerQoSParams(this);
		}
		
		/**
		 * Defines required read interval.
		 * @param interval Interval in ms, optional.
		 * @return Builder object.
		 */
		public Builder interval(long interval)
		{
			// Stored as given with no range check.
			mInterval = interval;
			return this;
		}
		
		/**
		 * Defines required Quality.
		 * @param precision Precision 0-100, optional.
		 * @return Builder object.
		 */
		public Builder precision(Float precision)
		{
			// Not clamped to 0-100 here. Null leaves the precision undefined.
			mPrecision = precision;
			return this;
		}
		
		/**
		 * Defines required minimal distance between measurements.
		 * @param minDistance Minimal distance in meters, optional.
		 * @return Builder object.
		 */
		public Builder minDistance(Float minDistance)
		{
			mMinDistance = minDistance;
			return this;
		}
		
		/**
		 * Defines required background mode.
		 * @param backgroundMode Background mode, mandatory
		 * @return Builder object.
		 */
		public Builder backgroundMode(SISSensorManagerBackgroundMode backgroundMode)
		{
			mBackgroundMode = backgroundMode;
			return this;
		}
	}
	
	/**
	 * Only reachable through Builder.build().
	 */
	private SISSensorManagerQoSParams(Builder builder)
	{
		mSensingModality = builder.mSensingModality;
		mInterval = builder.mInterval;
		mPrecision = builder.mPrecision;
		mMinDistance = builder.mMinDistance;
		mBackgroundMode = builder.mBackgroundMode;
	}
}

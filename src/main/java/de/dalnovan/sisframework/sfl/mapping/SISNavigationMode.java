package de.dalnovan.sisframework.sfl.mapping;

/**
Determines the type of navigation route which will be calculated.
 */
public enum SISNavigationMode {
	/**
    Identifier for the navigation mode driving with car.
	 */
	CAR, 


	/**
    Identifier for the navigation mode cycling with bike.
	 */
	BIKE, 

	/**
    Identifier for the navigation mode walking.
	 */
	FOOT 
}

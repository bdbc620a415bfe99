package com.clarkparsia.stardog;

/**
 * Chooses whether an online or offline switch waits or acts at once.
 */
public enum OnlineOfflineStrategyType {

    /**
     *
     * take kb offline/online now and wait up to a reasonable
     * amount time, leaving transactions untouched
     *
     */
	WAIT,


    /*
    * take kb offline/online immediately
    */
	NO_WAIT
}

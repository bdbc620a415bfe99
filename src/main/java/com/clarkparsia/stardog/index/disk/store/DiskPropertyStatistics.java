/*
 * Stores per-property statistics as beans in a B+ tree on behalf of the PropertyStatistics base
 * class. Tree failures on lookup or insert are logged and swallowed, never rethrown.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSetStatistics;
import com.clarkparsia.stardog.index.statistics.PropertyStatistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskPropertyStatistics extends PropertyStatistics {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractCharacteristicSetStatistics.class);

	private BPlusTree<PropertyStatisticsBean> tree;

	public DiskPropertyStatistics(BPlusTree<PropertyStatisticsBean> tree) {
		this.tree = tree;
	}
	
    @Override
    protected PropertyStatisticsBean getPropertyStatistics(final long p) {
        // The probe bean carries the property id with false and -1.0. If tree.get throws, this
        // probe is what the caller receives, so it sees -1.0.
        PropertyStatisticsBean bean = new PropertyStatisticsBean(p, false, -1.0);

        try {
            bean = tree.get(bean);
        } catch (IndexException e) {
            LOGGER.error("Error getting property statistics from disk", e);
        }
        
        return bean;
    }
    
    
    @Override
    protected void addPropertyStatistics(final long p, final double pred, final boolean keyPred) {
        try {
            // The bean takes keyPred before pred, which is the reverse of this method's parameter
            // order. On failure the statistic is not stored and the caller gets no signal.
            tree.insert(new PropertyStatisticsBean(p, keyPred, pred));
        } catch (IndexException e) {
            LOGGER.error("Error storing property statistics to disk", e);
        }
    }
    
    
}

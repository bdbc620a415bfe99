/*
 * Keeps per-property statistics, a cardinality and a quasi-functional flag, in a map keyed by
 * property id. Lookups for an unknown property return defaults instead of failing, and the setters
 * create an entry on first use. The persisted form is an entry count followed by property id,
 * cardinality and flag for each entry.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Persistable;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

public class PropertyStatistics implements Persistable {

	/**
	 * One bean per property id; adding a property again replaces its bean.
	 */
	private Map<Long, PropertyStatisticsBean> beans = Maps.newHashMap();
	
	protected PropertyStatisticsBean getPropertyStatistics(long propertyOID) {
		return beans.get(propertyOID);
	}
	
	protected void addPropertyStatistics(long propertyOID, double objObjCardinality, boolean quasiFunctional) {
		beans.put(propertyOID, new PropertyStatisticsBean(propertyOID, quasiFunctional, objObjCardinality));
	}

	public boolean isQuasiFunctional(long propertyOid) {
		PropertyStatisticsBean bean = getPropertyStatistics(propertyOid);
		return bean == null ? false : bean.quasiFunctional;
	}
	
	public double getObjectObjectCardinality(long propertyOid) {
		PropertyStatisticsBean bean = getPropertyStatistics(propertyOid);
		// -1.0 marks a property with no recorded cardinality.
		return bean == null ? -1.0 : bean.objectObjectCardinality;
	}

	void setObjectObjectCardinality(long property, double cardinality) {
		PropertyStatisticsBean bean = getPropertyStatistics(property);
		if (bean == null) {
			bean = new PropertyStatisticsBean(property, false, cardinality);
			beans.put(property, bean);
		}
		else {
			bean.objectObjectCardinality = cardinality;
		}
	}

	void setQuasiFunctional(long property, boolean qf) {
		PropertyStatisticsBean bean = getPropertyStatistics(property);
		if (bean == null) {
			// A new entry gets the same -1 cardinality that the getter returns for an unknown
			// property.
			bean = new PropertyStatisticsBean(property, qf, -1);
			beans.put(property, bean);
		}
		else {
			bean.quasiFunctional = qf;
		}
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		// Layout: entry count as a VLong, then for each bean its property as a VLong, its
		// cardinality as a double and its flag as one byte (1 or 0).
		writer.writeVLong(beans.size());
		for(PropertyStatisticsBean bean : beans.values()) {
			writer.writeVLong(bean.getProperty());
			writer.writeDouble(bean.getObjectObjectCardinality());
			writer.writeByte((byte) (bean.isQuasiFunctional() ? 1 : 0));
		}
	}

	@Override
	public void read(ByteReader reader) throws IOException {
		long size = reader.readVLong();
		// Replaces the map rather than merging, so entries set before read are discarded.
		beans = Maps.newHashMapWithExpectedSize((int)size);
		for(int i = 0; i < size; i++) {
			long property = reader.readVLong();
			double objObjCard = reader.readDouble();
			int b = reader.readByte();
			// Any positive byte reads as true, so the 1 written by write round-trips.
			boolean qf = b > 0;
			beans.put(property, new PropertyStatisticsBean(property, qf, objObjCard));
		}
	}
	
	public static class PropertyStatisticsBean implements Comparable<PropertyStatisticsBean> {
		
		final long property;
		double objectObjectCardinality = 0.0;
		boolean quasiFunctional = false;

		public PropertyStatisticsBean(long property, boolean quasiFunctional,
				double objectObjectCardinality) {
			super();
			this.property = property;
			this.objectObjectCardinality = objectObjectCardinality;
			this.quasiFunctional = quasiFunctional;
		}

		public long getProperty() {
			return property;
		}
		
		public double getObjectObjectCardinality() {
			return objectObjectCardinality;
		}

		public boolean isQuasiFunctional() {
			return quasiFunctional;
		}

		/**
		 * Ordering and equality use only the property id, so two beans for one property compare
		 * equal even when their values differ.
		 */
		@Override
		public int compareTo(PropertyStatisticsBean o) {
			return Longs.compare(property, o.property);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !getClass().equals(o.getClass()))
				return false;
			return property == ((PropertyStatisticsBean) o).property;
		}

		@Override
		public int hashCode() {
			return Longs.hashCode(property);
		}


	}
}

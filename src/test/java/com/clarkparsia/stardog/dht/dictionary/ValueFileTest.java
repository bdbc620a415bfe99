package com.clarkparsia.stardog.dht.dictionary;

import com.google.common.collect.Lists;
import org.junit.Test;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The values of a value file, read one after another.
 */
public class ValueFileTest {
	/**
	 * A write rolled back while a later one is pending leaves its space unused between the values: the dictionary
	 * does so when two threads add the same value.
	 */
	@Test
	public void iterationStepsOverRolledBackWrites() throws Exception {
		File aData = File.createTempFile("values", ".val");
		aData.delete();
		aData.deleteOnExit();
		SimpleMappedValueFile aFile = new SimpleMappedValueFile(null, aData);
		long aFirst = aFile.beginWrite(aFile.io().writeValue(new LiteralImpl("first"), null, true));
		long aSecond = aFile.beginWrite(aFile.io().writeValue(new LiteralImpl("second"), null, true));
		aFile.rollbackWrite(aFirst);
		aFile.commitWrite(aSecond);
		long aThird = aFile.beginWrite(aFile.io().writeValue(new LiteralImpl("third"), null, true));
		aFile.commitWrite(aThird);

		assertEquals(Arrays.<Value>asList(new LiteralImpl("second"), new LiteralImpl("third")), Lists.newArrayList(aFile));
		aFile.close();
	}
}

package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.ToolsTest.Main;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.clarkparsia.stardog.ToolsTest.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The MemSolutionHashtableEval tool: a million rows into the hash table of the join operators.
 */
public class ToolsMemSolutionHashtableTest {
	@Test
	public void memSolutionHashtableEval() throws Exception {
		String aOut = out(new Main() { public void run() throws Exception { MemSolutionHashtableEval.main(new String[0]); } });
		assertTrue(aOut, aOut.contains("Inserted 1000000 entries"));
		// one chain per distinct first column: a million values drawn from 10^8 repeat a few thousand times
		Matcher aSize = Pattern.compile("Final capacity (\\d+)").matcher(aOut);
		assertTrue(aOut, aSize.find());
		int aChains = Integer.parseInt(aSize.group(1));
		assertTrue(aOut, aChains > 980000 && aChains < 1000000);
	}

	/**
	 * A probe finds every stored solution of its value, those that sort below the probe's bindings too.
	 */
	@Test
	public void diskSolutionHashtableGet() throws Exception {
		DiskSolutionHashtable aTable = new DiskSolutionHashtable();
		for (long aSecond : new long[] { 1, 9 }) {
			Solution aSolution = new DefaultSolution(new long[] { 7, aSecond });
			aSolution.setValue(7);
			aTable.add(aSolution);
		}
		Iteration<Solution, OperatorException> aMatches = aTable.get(new DefaultSolution(new long[] { 7, 5 }), 0);
		int aCount = 0;
		while (aMatches.hasNext()) {
			assertEquals(7, aMatches.next().getValue());
			aCount++;
		}
		assertEquals(2, aCount);
	}
}

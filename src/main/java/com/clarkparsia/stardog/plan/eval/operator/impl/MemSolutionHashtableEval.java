/*
 * Measures how long a SimpleMemSolutionHashtable built with an empty int array takes to take in a
 * million rows, then prints that time and the table's size. Each row has five long values and is
 * wrapped in a DefaultSolution whose value is set to the row's first column.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.eval.operator.Solution;

import java.util.Random;

public class MemSolutionHashtableEval {

	public static void main(String[] args) {
		// produce test data
		long[][] data = produceData();
		
		eval (data);
		
	}
	
	private static long[][] produceData() {
		Random rnd = new Random();
		final int ENTRY_NUMBER = 1000000;
		final int REG_NUMBER = 5;
		
		long[][] data = new long[ENTRY_NUMBER][REG_NUMBER];
		
		long[] array = new long[]{1L,2L,3L,4L,5L};
		
		// The buffer is copied into the row before it is refilled, so row 0 holds 1 to 5. Every
		// later row holds random values from 0 to 99999999.
		for (int i = 0; i < ENTRY_NUMBER; i++) {
			for (int j = 0; j < REG_NUMBER; j++) {
				data [i][j] = array [j];
			}
			
			for (int k = 0; k < array.length; k++) {
				array [k] = rnd.nextInt (100000000);
			}
		}
		
		return data;
	}
	
	
	private static void eval(long[][] data) {
		long ts = System.currentTimeMillis ();
		
		SimpleMemSolutionHashtable mht = new SimpleMemSolutionHashtable (new int[]{});
		
		for (int i = 0; i < data.length; i++) {
			Solution entry = new DefaultSolution (data[i]);
			entry.setValue (data[i][0]);
			
			mht.add (entry);
		}

		System.out.println ("Inserted " + data.length + " entries in " + (System.currentTimeMillis () - ts) + " ms");
		System.out.println ("Final capacity " + mht.size ());
		
		int cnt = 0;
	}

}

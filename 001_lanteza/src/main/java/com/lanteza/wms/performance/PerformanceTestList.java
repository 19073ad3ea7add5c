/*
 * Adding a test under an existing name replaces it but keeps its position.
 */
package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests of the configuration by name, in the order read.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}

package com.melsania.statistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Counts how often each key occurs; every count is logged at debug level.
 */
public class StatisticsComponent
{
	private static final Logger cat = Logger.getLogger(StatisticsComponent.class);

	private final String name;
	private final Map counts = new HashMap();

	StatisticsComponent(String name)
	{
		this.name = name;
	}

	public synchronized void increment(String key)
	{
		Integer count = (Integer) counts.get(key);
		count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
		counts.put(key, count);
		if(cat.isDebugEnabled())
			cat.debug(name + " " + key + " = " + count);
	}
}

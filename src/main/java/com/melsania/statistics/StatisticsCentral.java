/*
 * Lazily creates one StatisticsCentral per name in a static map and, inside each, one
 * StatisticsComponent per name. Both lookups are synchronized, so concurrent callers asking for
 * the same name share one object.
 */
package com.melsania.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of statistics: one instance a name, each handing out one component a name.
 */
public class StatisticsCentral
{
	private static final Map instances = new HashMap();

	private final Map components = new HashMap();

	public static synchronized StatisticsCentral getInstance(String name)
	{
		StatisticsCentral central = (StatisticsCentral) instances.get(name);
		if(central == null)
			instances.put(name, central = new StatisticsCentral());
		return central;
	}

	public synchronized StatisticsComponent getComponent(String name)
	{
		StatisticsComponent component = (StatisticsComponent) components.get(name);
		if(component == null)
			components.put(name, component = new StatisticsComponent(name));
		return component;
	}
}

/*
 * Sets a heap usage threshold at a fraction of a memory pool's maximum and registers a
 * DefaultLowMemoryListener, built with the JarManager, to receive the memory notifications. All
 * the work is done in the constructor.
 */
package com.pribedex.fnc;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Iterator;

import javax.management.NotificationEmitter;

class LowMemoryDetector
{
  private final JarManager loader;

  LowMemoryDetector(double percentage, JarManager loader)
  {
    this.loader = loader;
    
    long maxMemory = 0;
    MemoryPoolMXBean tenuredGenPool = null;
    Iterator iterator = ManagementFactory.getMemoryPoolMXBeans().iterator();
    while (iterator.hasNext())
    {
      tenuredGenPool = (MemoryPoolMXBean) iterator.next();
      if (tenuredGenPool.isUsageThresholdSupported() && tenuredGenPool.getType().equals(MemoryType.HEAP))
      {
        // Here percentage is a fraction of the maximum, e.g. 0.8 of a 1000 MB pool sets 800 MB; an
        // undefined maximum (-1) gives a non-positive value, so neither a threshold nor a listener
        // is set.
        maxMemory = (long) (percentage * tenuredGenPool.getUsage().getMax());
        if (maxMemory > 0)
          tenuredGenPool.setUsageThreshold(maxMemory);
        break; // only the first heap pool supporting a usage threshold is used
      }
    }
    if (maxMemory > 0)
    {
      // register the default low-memory listener on the memory MXBean
      NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
      emitter.addNotificationListener(new DefaultLowMemoryListener(this.loader), null, tenuredGenPool);
    }
  }

}

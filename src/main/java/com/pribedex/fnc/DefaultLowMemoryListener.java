/*
 * Reacts to memory threshold notifications by cleaning up old jars when heap use is above 80
 * percent. The handback must be a MemoryPoolMXBean, and the notification is ignored while the
 * runtime's total memory is below that pool's usage threshold.
 */
package com.pribedex.fnc;

import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;

import javax.management.Notification;
import javax.management.NotificationListener;

class DefaultLowMemoryListener implements NotificationListener {
    private final JarManager loader;

    DefaultLowMemoryListener(JarManager loader) {
        this.loader = loader;
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if(!notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
            return; // only handle THRESHOLD memory type
        }
        
        MemoryPoolMXBean bean = (MemoryPoolMXBean)handback;
        if(Runtime.getRuntime().totalMemory() < bean.getUsageThreshold()) {
            return; // not triggered by heap thresholds
        }
        
        if(loader.getHeapUseRate() > 0.8) {
            loader.autoCleanUpOldJars();
        }
    }
}

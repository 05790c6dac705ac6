package com.pribedex.fnc.diagnostics;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bounded map that evicts the oldest inserted key once the limit is reached.
 *
 */
public class LRUHashMap<K,V> extends ConcurrentHashMap<K,V>
{
   private static final long serialVersionUID = 1L;
   private Long _curKey = new Long(0);
   /**
    * Maps an insertion slot number, stored under type K, to the key put in that slot; slots wrap
    * modulo the limit, which decides which key is evicted next.
    */
   private HashMap<K, K> _mapKeySessn = new HashMap<>();
   private Long _oldestKey = new Long(0);
   // Set maximum map size which can be cached.
   private int limit = 500;
   
   public LRUHashMap(int maxSize)
   {
       this.limit = maxSize;
   }
   
   @Override
   public V get(Object key) {
       return super.get(key);
   }
    
   @Override
   public V put (K key,V value)
   {
       V lruValue = null;
       synchronized(this){
          // containsValue scans every slot, so each put costs time linear in the number of tracked
          // keys; a key already present only has its value replaced and keeps its slot.
          if (!_mapKeySessn.containsValue(key))
          {

              Long newKey = new Long (getCurKey());
              //Remove oldest session.
              if (_mapKeySessn.size() >= this.limit)
              {
                   K oldKey = _mapKeySessn.get(_oldestKey);
                   lruValue = super.get(oldKey);

                   super.remove(oldKey);
                   _mapKeySessn.remove(_oldestKey);
                   newKey = _oldestKey;
                   _oldestKey = (_oldestKey + 1) % this.limit;
              }
               _mapKeySessn.put ((K)newKey, key);
               _curKey = newKey + 1;
           
          }

            super.put (key, value);
      }
      return lruValue;
   }
    
    private long getCurKey()
    {
        return this._curKey;
    }

    @Override
    public void clear()
    {
        // Need to override clear to synchronize the clear
        synchronized (this)
        {
            // Both maps are cleared together, and the slot counters start again at 0.
            super.clear();
            _mapKeySessn.clear();
            _curKey = 0L;
            _oldestKey = 0L;
        }
    }

    /**
     * The change does not move existing entries or slots, so lowering the limit below the current
     * size only takes effect as later puts evict.
     */
    public void setLimit(int limit)
    {
        this.limit = limit;
    }
}

/*
 * Keeps one TblProvider per thread in a concurrent map: set binds the calling thread, clear
 * removes it, and get returns it.
 */
package com.pribedex.fnc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TblFactory
{
    static TblProvider BAD = new TblC();
    static Map<Thread, TblProvider> map = new ConcurrentHashMap<Thread, TblProvider>();

    public static TblProvider get(Thread t)
    {
        TblProvider provider = map.get(Thread.currentThread());
        // A missing or BAD entry yields BAD only when Legacy.keep is set; otherwise it throws.
        if(provider==null || provider==BAD)
        {
            if(Legacy.keep)
                return BAD;
            throw new IllegalArgumentException("Tbl should be used only with Java Table UDF");
        }
        return provider;
    }
    
    public static void set(TblProvider provider)
    {
        map.put(Thread.currentThread(), provider);
    }
    
    public static void clear()
    {
        map.remove(Thread.currentThread());
    }
}

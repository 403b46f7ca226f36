package com.lanbelor.susi.hl7.v2.llp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * HashMap where bidirectional access is possible.
 * @param <K> Key
 * @param <V> Value
 */
public class DoubleMap<K,V> extends HashMap<K,V>
{
  //A Map instance for reverse lookups
  private HashMap<V ,K> reversemap = null;

  /** 
   * Default constructor
   */
  public DoubleMap()
  {
    super();
    this.reversemap = new HashMap<V,K>();
  }
  
  /**
   * Constructor attaching to/cloning a given doublemap
   * @param m <K,V> map
   */
  public DoubleMap(Map<K,V> m)
  {
    // The reverse map must exist before putAll runs, because the overridden putAll writes to it.
    this.reversemap = new HashMap<V,K>();
    this.putAll(m);
  }
  
  @Override
  public void clear()
  {
    super.clear();
    this.reversemap.clear();
  }
  
  @Override
  public Object clone()
  {
    // The copy is filled through putAll, so it gets its own reverse map. Keys and values
    // themselves are shared.
    return new DoubleMap<K,V>(this);
  }

  public K rget(Object value)
  {
    return this.reversemap.get(value);
  }
  
  /**
   * Returns the set of values in this map.
   * @return Set of values
   */
  public Set<V> valueSet()
  {
    // A live view of the reverse map's keys, not a copy.
    return this.reversemap.keySet();
  }

  @Override
  public V put(K key, V value)
  {
    V ret = super.put(key,value);
    // When several keys share a value, rget returns the key put most recently.
    this.reversemap.put(value,key);
    return ret;
  }
  
  @Override
  public void putAll(Map<? extends K, ? extends V> m)
  {
    super.putAll(m);
    Iterator<? extends K> iter = m.keySet().iterator();
    while(iter.hasNext())
    {
      K key = iter.next();
      // Null values get no reverse entry here.
      if(m.get(key) != null)
        this.reversemap.put(m.get(key), key);
    }
  }
}

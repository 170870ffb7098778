/*
 * Holds one integer constant, _all, fixed at zero, and nothing else.
 */
package com.talsarel.universalTradeshow2;

public class BR {
  public static final int _all = 0;

}

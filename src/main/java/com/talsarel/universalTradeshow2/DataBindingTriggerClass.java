/*
 * Declares an empty public class with no fields and no methods.
 */
package com.talsarel.universalTradeshow2;

public class DataBindingTriggerClass{
}

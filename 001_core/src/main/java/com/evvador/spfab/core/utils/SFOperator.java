/*
 * Callback that consumes one operand and returns nothing.
 */
package com.evvador.spfab.core.utils;

public interface SFOperator<T>
{
  void operate(T operand);
}

/*
 * Function from one operand to a result; Wrapper.wrap adapts an SFOperator to it by running the
 * operator and returning null as Void.
 */
package com.evvador.spfab.core.utils;

public interface SFReturningOperator<T, U>
{
  U operate(T operand);

  static class Wrapper
  {
    public static <T> SFReturningOperator<T, Void> wrap(final SFOperator<T> operator)
    {
      return new SFReturningOperator<T, Void>()
      {
        @Override
        public Void operate(T operand)
        {
          operator.operate(operand);
          return null;
        }
      };
    }
  }
}

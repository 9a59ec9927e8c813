package com.evvador.spfab.core.utils.macro;

public abstract class Macro
{
  /**
   * The name of the macro.
   * It acts as indentifier to allow using the macro: e.g. the name of "${foo(bla:1,bla:2)}" is "foo".
   */
  public final String name;

  /**
   * Creates a new macro with a given name.
   *
   * @param name the name of the macro: it acts as indentifier to allow using the macro.
   */
  public Macro(final String name)
  {
    this.name = name;
  }

  /**
   * Executes the macro.
   *
   * @param params the params given to the macro, if any.
   * @return the output of the macro.
   */
  public abstract String execute(final String[] params);
}

package scm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/*
 * Calls public methods and reads public fields by name, so that code
 * still runs on a runtime that lacks them.
 *
 * Example:
 *   Reflect.tryCall(fr, "setExtendedState", new Object[] { Reflect.tryGet(fr, "MAXIMIZED_BOTH") });
 */
public class Reflect {

  /**
   * Returns the method's result, or null if there is no such method or the call fails.
   */
  public static Object tryCall(Object o, String name, Object[] args) {
    Method[] ms = o.getClass().getMethods();
    for (int i = 0; i < ms.length; i++) {
      // Overloads are told apart only by parameter count; if invoke throws, as on arguments of the
      // wrong types, the next method of that name is tried.
      if (!ms[i].getName().equals(name) || ms[i].getParameterTypes().length != args.length) continue;
      try {
        return ms[i].invoke(o, args);
      }
      catch( Exception ignore ) { }
    }
    // A void method, or one that returns null, also gives null here.
    return null;
  }

  /**
   * Returns the value of the public field, static or not, or null if there is none.
   */
  public static Object tryGet(Object o, String name) {
    try {
      Field f = o.getClass().getField(name);
      return f.get(o);
    }
    catch( Exception e ) {
      return null;
    }
  }

  /**
   * Only public methods count, inherited ones included.
   */
  public static boolean hasMethod(Object o, String name, Class[] types) {
    try {
      o.getClass().getMethod(name, types);
      return true;
    }
    catch( NoSuchMethodException e ) {
      return false;
    }
  }
}

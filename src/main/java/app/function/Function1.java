/*
 * Single-method contract taking one Object argument and returning an Object.
 */
package app.function;

import core.BaseFunction;

/** @noinspection ALL*/
public interface Function1 extends BaseFunction {
	Object invoke(Object p1);
}

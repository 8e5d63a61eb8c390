/*
 * Single-method contract taking two Object arguments and returning an Object.
 */
package app.function;

import core.BaseFunction;

/** @noinspection ALL*/
public interface Function2 extends BaseFunction {
	Object invoke(Object p1, Object p2);
}

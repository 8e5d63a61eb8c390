/*
 * Single-method contract taking three Object arguments and returning an Object.
 */
package app.function;

import core.BaseFunction;

/** @noinspection ALL*/
public interface Function3 extends BaseFunction {
	Object invoke(Object p1, Object p2, Object p3);
}

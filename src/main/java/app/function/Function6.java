/*
 * Single-method contract taking six Object arguments and returning an Object.
 */
package app.function;

import core.BaseFunction;

/** @noinspection ALL*/
public interface Function6 extends BaseFunction {
	Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6);
}

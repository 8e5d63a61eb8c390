/*
 * Single-method contract taking no arguments and returning an Object.
 */
package app.function;

import core.BaseFunction;

/** @noinspection ALL*/
public interface Function0 extends BaseFunction {
	Object invoke();
}

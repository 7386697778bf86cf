/*
 * A callback that takes arguments of types A, B and C and returns an R.
 */
package com.april;

public interface ICallback3<R, A, B, C>
{
	R execute(A a, B b, C c);
}

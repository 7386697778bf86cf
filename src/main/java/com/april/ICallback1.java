/*
 * A callback that takes one argument of type A and returns an R.
 */
package com.april;

public interface ICallback1<R, A>
{
	R execute(A a);
}

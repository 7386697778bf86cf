/*
 * A callback that takes no argument and returns an R.
 */
package com.april;

public interface ICallback<R>
{
	R execute();
}
